/*
 * Recomputes k-mer counts from the input sequences in parallel and asserts that a given KMerCount
 * agrees with them. parse cuts each sequence's range of k-mer start offsets into slices of at most
 * 100_000 offsets. It then takes one of two paths. For kMerLength below 16, tasks count into one
 * shared AtomicIntegerArray indexed by packed int. Otherwise, tasks drain a shared queue of slices
 * into private HashMaps keyed by packed long. checkSampleKMers compares a sample of k-mers chosen
 * from the recomputed counts, while checkAllKMers compares every packed-int k-mer and the totals.
 */
package kmer.instructor;

import edu.rice.hj.api.SuspendableException;
import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;
import edu.dalremex.cse231s.rice.habanero.Habanero;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerArray;

import kmer.core.ByteArrayOffsetKMer;
import kmer.core.KMerCount;
import kmer.core.KMerCounter;
import kmer.core.KMerUtils;

import org.junit.Assert;

public final class InstructorKMerTestUtils {
    private InstructorKMerTestUtils() {
        throw new IntendedForStaticAccessOnlyError();
    }

    /**
     * Recursively halves [min, max) until a piece holds at most sliceThreshold offsets, adding the
     * pieces in order so they cover the range without overlap. For example, with min 0, max
     * 250_001 and threshold 100_000, the pieces are [0,62500), [62500,125000), [125000,187500) and
     * [187500,250001).
     */
    private static void addToCollectionKernel(Collection<ByteArrayOffsetKMer> slices, byte[] sequence, int min, int max, int sliceThreshold) {
        int sliceLength = max - min;
        if (sliceLength <= sliceThreshold) {
            slices.add(new ByteArrayOffsetKMer(sequence, min, max));
        } else {
            int mid = min + sliceLength / 2;
            addToCollectionKernel(slices, sequence, min, mid, sliceThreshold);
            addToCollectionKernel(slices, sequence, mid, max, sliceThreshold);
        }
    }

    private static List<ByteArrayOffsetKMer> createUnmodifiableList(List<byte[]> sequences, int kMerLength, int sliceThreshold) {
        List<ByteArrayOffsetKMer> list = new LinkedList<>();
        for (byte[] sequence : sequences) {
            int min = 0;
            // max counts start positions, not bytes: a length-10 sequence with k 3 gives offsets
            // 0..7. A sequence shorter than kMerLength gives max <= 0, so one slice is added whose
            // counting loop never runs.
            int max = sequence.length - kMerLength + 1;
            addToCollectionKernel(list, sequence, min, max, sliceThreshold);
        }
        return Collections.unmodifiableList(list);
    }

    private static Queue<ByteArrayOffsetKMer> createConcurrentLinkedQueue(List<byte[]> sequences, int kMerLength, int sliceThreshold) {
        // A ConcurrentLinkedQueue lets several worker tasks poll slices at the same time in the
        // long-keyed path.
        Queue<ByteArrayOffsetKMer> queue = new ConcurrentLinkedQueue<>();
        for (byte[] sequence : sequences) {
            int min = 0;
            int max = sequence.length - kMerLength + 1;
            addToCollectionKernel(queue, sequence, min, max, sliceThreshold);
        }
        return queue;
    }

    private interface InstructorKMerCount extends KMerCount {
        /**
         * Return a sampling of kmers whose counts can be compared.
         * 
         * @param numSamples The number of kmers sampled
         * @return A collection of sampled kmers.
         */
        public List<byte[]> getSampleKMers(int numSamples);
    }

    /**
     * Holds one map per worker task. A worker takes whatever slices it polls, so the same k-mer
     * can appear in several maps, and its true count is the sum across all of them.
     */
    private static class InstructorLongMapKMerCount implements InstructorKMerCount {

        private final Map<Long, Integer>[] maps;
        private final int kMerLength;

        public InstructorLongMapKMerCount(Map<Long, Integer>[] maps, int kMerLength) {
            this.maps = maps;
            this.kMerLength = kMerLength;
        }

        @Override
        public List<byte[]> getSampleKMers(int numSamples) {
            List<byte[]> result = new ArrayList<>(numSamples);
            // The maps split the quota evenly, and the last map takes the remainder. With 10
            // samples and 4 maps, the ranges are [0,2), [2,4), [4,6) and [6,10).
            int samplesPerMap = numSamples / maps.length;
            int min = 0;
            boolean isProducingNumSamples = true;
            for (int i = 0; i < maps.length; i++) {
                Set<Long> keySet = maps[i].keySet();
                int max = (i == maps.length - 1) ? numSamples : min + samplesPerMap;
                Iterator<Long> iterator = keySet.iterator();
                for (int j = min; j < max; j++) {
                    if (iterator.hasNext()) {
                        Long packedKMer = iterator.next();
                        result.add(KMerUtils.unpackLong(packedKMer, kMerLength));
                    } else {
                        // A map with fewer keys than its quota is not topped up from the other
                        // maps, so the result can hold fewer than numSamples k-mers.
                        isProducingNumSamples = false;
                    }
                }
                min = max;
            }
            if (min != numSamples) {
                throw new RuntimeException();
            }
            // A size mismatch only throws when every map supplied its full quota.
            if (isProducingNumSamples && result.size() != numSamples) {
                throw new RuntimeException();
            }
            return result;
        }

        @Override
        public int getCount(byte[] kMer) {
            // The k-mer is packed into the same long key form that parse counted with.
            long packedKMer = KMerUtils.toPackedLong(kMer);
            int result = 0;
            for (Map<Long, Integer> map : maps) {
                Integer count = map.get(packedKMer);
                if (count != null) {
                    result += count;
                }
            }
            return result;
        }

    }

    /**
     * Dense table in which entry i is the count of the k-mer that unpackInt(i, kMerLength)
     * produces.
     */
    private static class InstructorAtomicIntegerArrayKMerCount implements InstructorKMerCount {
        private final AtomicIntegerArray atomicIntegerArray;
        private final int kMerLength;

        public InstructorAtomicIntegerArrayKMerCount(AtomicIntegerArray atomicIntegerArray, int kMerLength) {
            this.atomicIntegerArray = atomicIntegerArray;
            this.kMerLength = kMerLength;
        }

        @Override
        public List<byte[]> getSampleKMers(int numSamples) {
            List<byte[]> result = new LinkedList<>();
            boolean isZeroCountKMerAlreadyAdded = false;
            int i = 0;
            while (true) {
                // Checked before reading, so numSamples 0 returns an empty list.
                if (result.size() >= numSamples) {
                    break;
                }
                int count = atomicIntegerArray.get(i);
                boolean isSample;
                // Every positive-count k-mer is taken, along with the first zero-count one. This
                // lets a caller check that absent k-mers report 0. With counts [0,0,3,1] and
                // numSamples 3, the indices taken are 0, 2 and 3.
                if (count > 0) {
                    isSample = true;
                } else if (isZeroCountKMerAlreadyAdded) {
                    isSample = false;
                } else {
                    // at most one zero-count kmer is included in the sample
                    isSample = true;
                    isZeroCountKMerAlreadyAdded = true;
                }
                if (isSample) {
                    result.add(KMerUtils.unpackInt(i, kMerLength));
                }
                i++;
                // The scan also stops at the array end, so fewer than numSamples k-mers are
                // returned when too few qualify.
                if (i >= atomicIntegerArray.length()) {
                    break;
                }
            }
            return result;
        }

        @Override
        public int getCount(byte[] kMer) {
            return atomicIntegerArray.get(KMerUtils.toPackedInt(kMer));
        }
    }
    private static InstructorKMerCount parse(List<byte[]> sequences, int kMerLength) throws SuspendableException {

        // Each slice holds at most this many start offsets, so one long sequence still spreads
        // across many tasks.
        int sliceThreshold = 100_000;

        KMerCounter kMerCounter;
        if (kMerLength < 16) {
            kMerCounter = new KMerCounter() {
                @Override
                public KMerCount parse(List<byte[]> sequences, int kMerLength) throws SuspendableException {
                    long possibleKMers = KMerUtils.calculatePossibleKMers(kMerLength);
                    // The dense array has one slot per possible k-mer.
                    int arrayLength = (int) possibleKMers;

                    // The output
                    AtomicIntegerArray atomicIntegerArray = new AtomicIntegerArray(arrayLength);

                    List<ByteArrayOffsetKMer> slices = createUnmodifiableList(sequences, kMerLength, sliceThreshold);

                    // The masks are computed once here and captured by every task, rather than
                    // rebuilt for each offset.
                    final int T_MASK = KMerUtils.createIntTMask(kMerLength);
                    final int C_MASK = KMerUtils.createIntCMask(kMerLength);
                    final int G_MASK = KMerUtils.createIntGMask(kMerLength);

                    Habanero.forall(slices, sequenceSlice -> {
                        final int min = sequenceSlice.getMinInclusive();
                        final int max = sequenceSlice.getMaxExclusive();
                        final byte[] sequence = sequenceSlice.getSequence();
                        // The -1 is always overwritten at offset == min before it is used.
                        int packedKMer = -1;
                        for (int offset = min; offset < max; offset++) {
                            if (offset == min) {
                                packedKMer = KMerUtils.toPackedInt(sequence, offset, kMerLength);
                            } else {
                                // Each later k-mer is derived from the previous packed value and
                                // the base at offset, instead of being repacked from scratch.
                                packedKMer = KMerUtils.shiftAndUpdateLastBaseIndexOfPackedInt(packedKMer, sequence, offset, kMerLength, T_MASK, C_MASK, G_MASK);
                            }
                            // getAndAdd is atomic, so tasks whose slices contain the same k-mer do
                            // not lose increments.
                            atomicIntegerArray.getAndAdd(packedKMer, 1);
                        }
                    });

                    return new InstructorAtomicIntegerArrayKMerCount(atomicIntegerArray, kMerLength);

                }
            };
        } else {
            kMerCounter = new KMerCounter() {
                @SuppressWarnings(value = { "unchecked" })
                @Override
                public KMerCount parse(List<byte[]> sequences, int kMerLength) throws SuspendableException {

                    // Tasks pull slices from a queue on demand, so a task that finishes early
                    // takes more work.
                    Queue<ByteArrayOffsetKMer> slices = createConcurrentLinkedQueue(sequences, kMerLength, sliceThreshold);

                    int MAP_TASK_COUNT = Runtime.getRuntime().availableProcessors();
                    // A generic array cannot be created directly, which is why the unchecked
                    // warning is suppressed.
                    Map<Long, Integer>[] maps = new Map[MAP_TASK_COUNT];
                    final long T_MASK = KMerUtils.createLongTMask(kMerLength);
                    final long C_MASK = KMerUtils.createLongCMask(kMerLength);
                    final long G_MASK = KMerUtils.createLongGMask(kMerLength);

                    Habanero.forall(0, MAP_TASK_COUNT, row -> {
                        // Each task owns its map, so counting needs no synchronization; the map is
                        // stored in its own slot maps[row] once the queue is empty.
                        Map<Long, Integer> map = new HashMap<>();
                        while (true) {
                            // poll hands each slice to exactly one task and returns null once the
                            // queue is empty, which ends that task.
                            ByteArrayOffsetKMer sequenceSlice = slices.poll();
                            if (sequenceSlice == null) {
                                break;
                            }
                            final int min = sequenceSlice.getMinInclusive();
                            final int max = sequenceSlice.getMaxExclusive();
                            final byte[] sequence = sequenceSlice.getSequence();
                            long packedKMer = -1;
                            for (int offset = min; offset < max; offset++) {
                                if (offset == min) {
                                    packedKMer = KMerUtils.toPackedLong(sequence, offset, kMerLength);
                                } else {
                                    packedKMer = KMerUtils.shiftAndUpdateLastBaseIndexOfPackedLong(packedKMer, sequence, offset, kMerLength, T_MASK, C_MASK, G_MASK);
                                }
                                // Inserts 1 for a new key, otherwise adds one to the existing
                                // count.
                                map.compute(packedKMer, (k, v) -> v != null ? v + 1 : 1);
                            }
                        }
                        maps[row] = map;
                    });

                    return new InstructorLongMapKMerCount(maps, kMerLength);
                }
            };
        }
        // The cast holds because both anonymous counters return an InstructorKMerCount
        // implementation.
        return (InstructorKMerCount) kMerCounter.parse(sequences, kMerLength);
    }

    /**
     * Compares the given counts with the recomputed counts for only the sampled k-mers, which
     * keeps the check cheap when the k-mer space is large.
     */
    public static void checkSampleKMers(List<byte[]> sequences, int kMerLength, int numSamples, KMerCount actualKMerCount) throws SuspendableException {
        InstructorKMerCount instructorKMerCount = parse(sequences, kMerLength);
        List<byte[]> samples = instructorKMerCount.getSampleKMers(numSamples);
        for (byte[] kMer : samples) {
            int actual = actualKMerCount.getCount(kMer);
            int instructor = instructorKMerCount.getCount(kMer);
            Assert.assertEquals(instructor, actual);
        }
    }

    public static void checkAllKMers(List<byte[]> sequences, int kMerLength, KMerCount actualKMerCount) throws SuspendableException {
        // Every k-mer is enumerated as a packed int from 0 up to the number of possible k-mers.
        int totalPossibleKMers = (int) KMerUtils.calculatePossibleKMers(kMerLength);
        KMerCount instructorKMerCount = parse(sequences, kMerLength);

        // Assert proper total count, i.e. sum of all kmer counts is equal across student and instructors.
        int actualSum = 0;
        int instructorSum = 0;
        // The first pass only totals the counts, so a wrong overall count fails before any single
        // k-mer is compared.
        for (int i = 0; i < totalPossibleKMers; i++) {
            byte[] kMer = KMerUtils.unpackInt(i, kMerLength);
            int actual = actualKMerCount.getCount(kMer);
            int instructor = instructorKMerCount.getCount(kMer);
            actualSum += actual;
            instructorSum += instructor;
        }
        int sumOfAllKMers = KMerUtils.calculateSumOfAllKMers(sequences, kMerLength);
        // The recomputed total is checked against KMerUtils' expected total before it is used as
        // the reference for the given counts.
        Assert.assertEquals(sumOfAllKMers, instructorSum);
        Assert.assertEquals(instructorSum, actualSum);

        // Compare kmer count on a very specific level.
        for (int i = 0; i < totalPossibleKMers; i++) {
            byte[] kMer = KMerUtils.unpackInt(i, kMerLength);
            int actual = actualKMerCount.getCount(kMer);
            int instructor = instructorKMerCount.getCount(kMer);
            Assert.assertEquals(instructor, actual);
        }
    }

}
