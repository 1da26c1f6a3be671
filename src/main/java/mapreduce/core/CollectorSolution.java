/*
 * Supplies the per-key reduction for each test application as a Collector that gathers a key's
 * values into a List and then finishes them. The counting apps sum their Integer values, and the
 * mutual-friends app intersects its two friend sets.
 */
package mapreduce.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import mapreduce.apps.friends.core.AccountId;
import mapreduce.apps.friends.core.MutualFriendIds;

/**
 * INSTRUCTOR and STUDENT_FINISHER_ONLY are made by InstructorMapReduceTestUtils itself; create
 * makes the others, which keep a key's values in a List and do the work in the finisher.
 */
public enum CollectorSolution {
    INSTRUCTOR, STUDENT_FINISHER_ONLY, STUDENT_COMPLETE, NOT_USED_STUDENT_WARM_UP;

    /**
     * Raw, because InstructorMapReduceTestUtils hands its finisher on as a Function over a List.
     */
    @SuppressWarnings("rawtypes")
    public <E> Collector create(final TestApplication testApplication, final E[] input) {
        switch (testApplication) {
            case CARDS:
            case CHOLERA:
            case TWELVE_MER:
            case WORD_COUNT:
                // Example: the values [1, 1, 1] for one word give 3.
                return Collectors.collectingAndThen(Collectors.<Integer>toList(), (final List<Integer> values) -> values.stream().mapToInt(Integer::intValue).sum());
            case MUTUAL_FRIENDS:
                // The whole list of friend sets for a pair key reaches findMutualFriendIds.
                return Collectors.collectingAndThen(Collectors.<Set<AccountId>>toList(), CollectorSolution::findMutualFriendIds);
            default:
                // Reached only for a constant that is not listed above.
                throw new RuntimeException(testApplication.name());
        }
    }

    /**
     * A key's two friend sets give the ids they share; any other count, or none shared, gives the
     * null instance.
     */
    private static MutualFriendIds findMutualFriendIds(final List<Set<AccountId>> friendIdSets) {
        // A pair emitted by only one account, because that friendship is listed in one direction
        // only, gets the null instance.
        if (friendIdSets.size() != 2) {
            return MutualFriendIds.getNullInstance();
        }
        // Copied so that retainAll does not change the account's own friend set, which the mapper
        // passed by reference.
        final Set<AccountId> mutualFriendIds = new HashSet<>(friendIdSets.get(0));
        mutualFriendIds.retainAll(friendIdSets.get(1));
        return mutualFriendIds.isEmpty() ? MutualFriendIds.getNullInstance() : new MutualFriendIds(mutualFriendIds);
    }
}
