/*
 * Converts k-mers between base text and packed integer codes, so a counter can index an array by
 * code instead of hashing strings. toPackedLong packs one k-mer from scratch. The shiftAndUpdate
 * methods derive each following k-mer's code from the previous one with one shift and one mask,
 * and the create*Mask methods compute those masks once for each k. calculatePossibleKMers gives
 * the array size such codes need, and calculateSumOfAllKMers gives how many k-mers a set of
 * sequences holds.
 */
package kmer.core;

import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;

import java.util.List;

/**
 * Packs a k-mer of the bases A, C, G and T into 2 bits a base (A = 0, C = 1, G = 2, T = 3), base
 * i in bits 2i and 2i + 1, the first base lowest. An int holds k up to 15, a long k up to 31.
 */
public final class KMerUtils {
    private KMerUtils() {
        throw new IntendedForStaticAccessOnlyError();
    }

    private static final byte[] BASES = { 'A', 'C', 'G', 'T' };

    /**
     * Rejects any byte other than upper-case A, C, G or T, so a lower-case letter or an N in a
     * sequence makes packing throw.
     */
    private static int toBaseIndex(final byte base) {
        switch (base) {
            case 'A':
                return 0;
            case 'C':
                return 1;
            case 'G':
                return 2;
            case 'T':
                return 3;
            default:
                throw new IllegalArgumentException("not a base: " + (char) base);
        }
    }

    public static long toPackedLong(final byte[] sequence, final int offset, final int kMerLength) {
        long packed = 0;
        for (int i = 0; i < kMerLength; i++) {
            // Cast to long before shifting so that positions past bit 31 are not lost to int
            // arithmetic. Example: "CAG" gives 1 | 0 << 2 | 2 << 4 = 33.
            packed |= ((long) toBaseIndex(sequence[offset + i])) << (2 * i);
        }
        return packed;
    }

    public static long toPackedLong(final byte[] kMer) {
        return toPackedLong(kMer, 0, kMer.length);
    }

    public static int toPackedInt(final byte[] sequence, final int offset, final int kMerLength) {
        // Keeps only the low 32 bits of the long code.
        return (int) toPackedLong(sequence, offset, kMerLength);
    }

    public static int toPackedInt(final byte[] kMer) {
        return toPackedInt(kMer, 0, kMer.length);
    }

    public static byte[] unpackLong(final long packed, final int kMerLength) {
        final byte[] kMer = new byte[kMerLength];
        for (int i = 0; i < kMerLength; i++) {
            // Reads two bits at a time, lowest first, mirroring toPackedLong. Example: 33 with k =
            // 3 gives back C, A, G.
            kMer[i] = BASES[(int) ((packed >>> (2 * i)) & 3)];
        }
        return kMer;
    }

    public static byte[] unpackInt(final int packed, final int kMerLength) {
        return unpackLong(packed, kMerLength);
    }

    /**
     * The masks put the last base of a k-mer, at bits 2(k - 1), into a packed k-mer; A needs none.
     */
    public static long createLongTMask(final int kMerLength) {
        // Example: k = 3 gives 3 << 4 = 48, the two bits of base position 2.
        return 3L << (2 * (kMerLength - 1));
    }

    public static long createLongCMask(final int kMerLength) {
        return 1L << (2 * (kMerLength - 1));
    }

    public static long createLongGMask(final int kMerLength) {
        return 2L << (2 * (kMerLength - 1));
    }

    public static int createIntTMask(final int kMerLength) {
        return (int) createLongTMask(kMerLength);
    }

    public static int createIntCMask(final int kMerLength) {
        return (int) createLongCMask(kMerLength);
    }

    public static int createIntGMask(final int kMerLength) {
        return (int) createLongGMask(kMerLength);
    }

    /**
     * @return the packed k-mer starting at offset, from packed, the one starting at offset - 1
     */
    public static long shiftAndUpdateLastBaseIndexOfPackedLong(final long packed, final byte[] sequence, final int offset, final int kMerLength, final long tMask, final long cMask,
            final long gMask) {
        // The unsigned shift drops the first base and moves each remaining base down one position,
        // leaving zero in the top position, which already encodes A. Example: k = 3 over "CAGT",
        // with packed "CAG" = 33 and offset 1: 33 >>> 2 = 8, the new last base is sequence[3] = T,
        // and 8 | 48 = 56 encodes "AGT".
        final long shifted = packed >>> 2;
        switch (toBaseIndex(sequence[offset + kMerLength - 1])) {
            case 3:
                return shifted | tMask;
            case 1:
                return shifted | cMask;
            case 2:
                return shifted | gMask;
            default:
                return shifted;
        }
    }

    public static int shiftAndUpdateLastBaseIndexOfPackedInt(final int packed, final byte[] sequence, final int offset, final int kMerLength, final int tMask, final int cMask,
            final int gMask) {
        return (int) shiftAndUpdateLastBaseIndexOfPackedLong(packed, sequence, offset, kMerLength, tMask, cMask, gMask);
    }

    /**
     * @return 4^kMerLength
     */
    public static long calculatePossibleKMers(final int kMerLength) {
        // Example: k = 12 gives 1 << 24 = 16,777,216, one slot for each code from 0 to 4^k - 1.
        return 1L << (2 * kMerLength);
    }

    /**
     * @return how many k-mers start in the sequences, max(0, length - k + 1) for each
     */
    public static int calculateSumOfAllKMers(final List<byte[]> sequences, final int kMerLength) {
        // Sequences shorter than k add zero. Example: lengths 5 and 2 with k = 3 give 3 + 0 = 3.
        // The total is an int, so it must fit in int range.
        int sum = 0;
        for (final byte[] sequence : sequences) {
            sum += Math.max(0, sequence.length - kMerLength + 1);
        }
        return sum;
    }
}
