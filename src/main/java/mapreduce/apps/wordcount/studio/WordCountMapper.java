/*
 * Lower-cases words so that "The" and "the" share a key, which makes the word counts
 * case-insensitive when the 1s are summed.
 */
package mapreduce.apps.wordcount.studio;

import java.util.function.BiConsumer;

import mapreduce.apps.wordcount.core.TextSection;
import mapreduce.framework.core.Mapper;

/**
 * Emits (the word in lower case, 1) for each non-empty word.
 */
public class WordCountMapper implements Mapper<TextSection, String, Integer> {
    @Override
    public void map(final TextSection section, final BiConsumer<String, Integer> keyValuePairConsumer) {
        for (final String word : section.getWords()) {
            // Skips the empty leading word that getWords returns for text that starts with a
            // separator.
            if (!word.isEmpty()) {
                keyValuePairConsumer.accept(word.toLowerCase(), 1);
            }
        }
    }
}
