/*
 * Names a range of k-mer start offsets within one sequence by the sequence array and half-open
 * bounds. Work can then be split into ranges without copying any bases, since the array is kept by
 * reference.
 */
package kmer.core;

/**
 * The k-mer start offsets [minInclusive, maxExclusive) of one sequence.
 */
public final class ByteArrayOffsetKMer {
    private final byte[] sequence;
    private final int minInclusive;
    private final int maxExclusive;

    public ByteArrayOffsetKMer(final byte[] sequence, final int minInclusive, final int maxExclusive) {
        this.sequence = sequence;
        this.minInclusive = minInclusive;
        this.maxExclusive = maxExclusive;
    }

    public byte[] getSequence() {
        return this.sequence;
    }

    public int getMinInclusive() {
        return this.minInclusive;
    }

    public int getMaxExclusive() {
        return this.maxExclusive;
    }
}
