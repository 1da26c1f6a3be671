/*
 * Chooses the project's mapper for each test application and returns it under the caller's type
 * arguments. The raw cast skips type checks, so asking for the wrong E, K or V still compiles and
 * then fails with ClassCastException at first use.
 */
package mapreduce.core;

import mapreduce.apps.cards.studio.CardMapper;
import mapreduce.apps.cholera.studio.CholeraMapper;
import mapreduce.apps.friends.studio.MutualFriendsMapper;
import mapreduce.apps.kmer.studio.KMerMapper;
import mapreduce.apps.wordcount.studio.WordCountMapper;
import mapreduce.framework.core.Mapper;

/**
 * INSTRUCTOR is made by InstructorMapReduceTestUtils itself; create makes STUDENT.
 */
public enum MapperSolution {
    INSTRUCTOR, STUDENT;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E, K, V> Mapper<E, K, V> create(final TestApplication testApplication) {
        switch (testApplication) {
            case CARDS:
                return (Mapper) new CardMapper();
            case CHOLERA:
                return (Mapper) new CholeraMapper();
            case TWELVE_MER:
                // Fixed k of 12.
                return (Mapper) new KMerMapper(12);
            case WORD_COUNT:
                return (Mapper) new WordCountMapper();
            case MUTUAL_FRIENDS:
                return (Mapper) new MutualFriendsMapper();
            default:
                throw new RuntimeException(testApplication.name());
        }
    }
}
