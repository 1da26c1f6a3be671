/*
 * Tests InstructorKMerTestUtils against counts built here one k-mer at a time. Three seeded random
 * DNA sequences feed both the reference counts and the checks. Each check must pass with exact
 * counts and throw an AssertionError once a count is off.
 */
package kmer.instructor;

import static org.junit.Assert.assertThrows;

import edu.rice.hj.api.SuspendableException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kmer.core.KMerCount;

import org.junit.Test;

public class InstructorKMerTestUtilsTest {
    /**
     * Each generator is seeded with its sequence's length, so every run sees the same sequences.
     */
    private static final List<byte[]> SEQUENCES = List.of(createSequence(400), createSequence(150), createSequence(3));

    private static byte[] createSequence(final int length) {
        final Random random = new Random(length);
        final byte[] sequence = new byte[length];
        for (int i = 0; i < length; i++) {
            sequence[i] = (byte) "ACGT".charAt(random.nextInt(4));
        }
        return sequence;
    }

    /**
     * Counts each k-mer's text, sequentially.
     */
    private static Map<String, Integer> countSequentially(final int kMerLength) {
        final Map<String, Integer> counts = new HashMap<>();
        for (final byte[] sequence : SEQUENCES) {
            // The last start is length - k; the sequence of length 3 gives no k-mers for any k
            // above 3.
            for (int offset = 0; offset + kMerLength <= sequence.length; offset++) {
                counts.merge(new String(sequence, offset, kMerLength, StandardCharsets.US_ASCII), 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * offset is added to every count, so 1 makes every answer wrong by one.
     */
    private static KMerCount toKMerCount(final Map<String, Integer> counts, final int offset) {
        return (final byte[] kMer) -> counts.getOrDefault(new String(kMer, StandardCharsets.US_ASCII), 0) + offset;
    }

    @Test
    public void checkAllKMers() throws SuspendableException {
        final Map<String, Integer> counts = countSequentially(5);
        InstructorKMerTestUtils.checkAllKMers(SEQUENCES, 5, toKMerCount(counts, 0));
        // This adds one to ACGTA's count, or sets it to 1 if it was absent, so the supplied count
        // no longer matches the sequences.
        counts.merge("ACGTA", 1, Integer::sum);
        assertThrows(AssertionError.class, () -> InstructorKMerTestUtils.checkAllKMers(SEQUENCES, 5, toKMerCount(counts, 0)));
    }

    @Test
    public void checkSampleKMersPacksIntsAndLongs() throws SuspendableException {
        // Runs every check at both k-mer lengths, 8 and 20.
        for (final int kMerLength : new int[] { 8, 20 }) {
            final Map<String, Integer> counts = countSequentially(kMerLength);
            InstructorKMerTestUtils.checkSampleKMers(SEQUENCES, kMerLength, 50, toKMerCount(counts, 0));
            // Every count is one too high, so the sampled check must throw.
            assertThrows(AssertionError.class, () -> InstructorKMerTestUtils.checkSampleKMers(SEQUENCES, kMerLength, 50, toKMerCount(counts, 1)));
        }
    }
}
