/*
 * Emits each k-mer as a String key, so the reduction counts occurrences by text.
 */
package mapreduce.apps.kmer.studio;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import mapreduce.framework.core.Mapper;

/**
 * Emits (the k-mer's text, 1) for each start offset of a sequence.
 */
public class KMerMapper implements Mapper<byte[], String, Integer> {
    private final int kMerLength;

    public KMerMapper(final int kMerLength) {
        this.kMerLength = kMerLength;
    }

    @Override
    public void map(final byte[] sequence, final BiConsumer<String, Integer> keyValuePairConsumer) {
        // Stops at the last full window: length 5 with k = 3 gives offsets 0, 1 and 2. A sequence
        // shorter than k emits nothing.
        for (int offset = 0; offset + this.kMerLength <= sequence.length; offset++) {
            // Decodes the k bytes as UTF-8; each single-byte base letter becomes one character.
            keyValuePairConsumer.accept(new String(sequence, offset, this.kMerLength, StandardCharsets.UTF_8), 1);
        }
    }
}
