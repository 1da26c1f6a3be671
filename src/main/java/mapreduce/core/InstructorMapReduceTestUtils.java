/*
 * Tests MapReduce pieces by running a reference pipeline and the pipeline under test on the same
 * input, then asserting that the results match. Mappers and collectors are picked per
 * TestApplication, and a solution enum chooses either a local implementation or delegates through
 * that enum's own create, mapAll, accumulateAll or finishAll methods. A simple path maps each item
 * to a list of pairs, groups those pairs in one HashMap and finishes them in parallel. A matrix
 * path splits the input into slices, fills a rows-by-columns grid of per-slice maps routed by key
 * hash, then merges each column into row 0 and finishes it. Parallel work runs through
 * Habanero.forall, and whole runs go through Habanero.launchHabaneroApp.
 */
package mapreduce.core;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import edu.rice.hj.api.SuspendableException;
import edu.dalremex.cse231s.junit.JUnitInstructorUtils;
import edu.dalremex.cse231s.rice.habanero.Habanero;
import edu.dalremex.cse231s.util.KeyValuePair;
import edu.dalremex.cse231s.util.MultiWrapMap;
import edu.dalremex.cse231s.util.OrderedPair;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import mapreduce.apps.cards.core.Card;
import mapreduce.apps.cards.core.Deck;
import mapreduce.apps.cards.core.Suit;
import mapreduce.apps.cholera.core.CholeraDeath;
import mapreduce.apps.cholera.core.SohoCholeraOutbreak1854;
import mapreduce.apps.cholera.core.WaterPump;
import mapreduce.apps.cholera.studio.CholeraMapper;
import mapreduce.apps.cholera.viz.CholeraOutbreakVisualizationApp;
import mapreduce.apps.friends.core.Account;
import mapreduce.apps.friends.core.AccountId;
import mapreduce.apps.friends.core.MutualFriendIds;
import mapreduce.apps.friends.util.MutualFriendsTestUtils;
import mapreduce.apps.wordcount.core.TextSection;
import mapreduce.framework.core.MapReduceFramework;
import mapreduce.framework.core.Mapper;
import mapreduce.framework.matrix.assignment.MatrixMapReduceFramework;
import mapreduce.framework.matrix.core.MatrixCombineFinishAllSolution;
import mapreduce.framework.matrix.core.MatrixMapAccumulateAllSolution;
import mapreduce.framework.simple.core.SimpleAccumulateAllSolution;
import mapreduce.framework.simple.core.SimpleFinishAllSolution;
import mapreduce.framework.simple.core.SimpleMapAllSolution;

import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.Assert;

import slice.core.Slice;

/**
 * Static MapReduce utilities for testing MapReduce src for correctness.
 */
public class InstructorMapReduceTestUtils {
    // ===========================================================================
    // Slicing
    // ===========================================================================

    private static <T> List<Slice<T>> createNSlicesForArrayObject(final T data, final int numSlices) {
        // Works on any array object, primitive or reference, through reflection, so one routine
        // can slice both E[] and byte[] data.
        final int dataLength = Array.getLength(data);

        final List<Slice<T>> result = new ArrayList<>(numSlices);
        final int min = 0;
        final int max = dataLength;
        final int range = max - min;
        // Each slice gets range / numSlices indices, and the first range % numSlices slices get
        // one extra. For example, 10 items in 3 slices gives [0,4), [4,7) and [7,10). numSlices
        // must be positive, because zero throws ArithmeticException here.
        final int indicesPerSlice = range / numSlices;
        final int remainder = range % numSlices;
        int sliceMin = min;
        // Slices are contiguous and cover [0, length) exactly once. When there are fewer items
        // than slices, the later slices are empty: 2 items in 4 slices gives [0,1), [1,2), [2,2)
        // and [2,2).
        for (int sliceId = 0; sliceId < numSlices; ++sliceId) {
            int sliceMax = sliceMin + indicesPerSlice;
            if (sliceId < remainder) {
                sliceMax++;
            }
            // The sliceId stored here is later used as the matrix row index, so ids must run from
            // 0 to numSlices - 1.
            result.add(new Slice<T>(data, sliceId, sliceMin, sliceMax));
            sliceMin = sliceMax;
        }

        return Collections.unmodifiableList(result);
    }

    private static <E> List<Slice<E[]>> createNSlices(final E[] data, final int numSlices) {
        // A thin typed wrapper, so callers holding E[] get back Slice<E[]> without casting.
        return createNSlicesForArrayObject(data, numSlices);
    }

    // ===========================================================================
    // MapReduce General
    // ===========================================================================

    private static <E, K, V, R> Map<K, R> mapReduce(final E[] input, MapReduceFramework<E, K, V, ?, R> framework) {
        // A lambda cannot assign a local variable, so the result is passed out through a
        // MutableObject and read back once the launch call returns.
        final MutableObject<Map<K, R>> result = new MutableObject<>();
        Habanero.launchHabaneroApp(() -> result.setValue(framework.mapReduceAll(input)));
        return result.getValue();
    }

    // ===========================================================================
    // Map Comparison
    // ===========================================================================

    private static <K, R> void appendMap(final StringBuilder sb, final Map<K, R> map, final String format) {
        // An empty map adds nothing at all, so a category with no entries leaves no header in the
        // failure report.
        if (map.size() > 0) {
            final int CAP = 20;
            sb.append("\n");
            // The format string receives the full entry count, even when only the first CAP
            // entries are printed.
            sb.append(String.format(format, map.size()));
            if (map.size() > CAP) {
                sb.append("(the first ").append(CAP).append(" listed)");
            }
            sb.append(":\n");

            // Sorting through a TreeMap gives a stable, readable order, but keys must be mutually
            // Comparable or the TreeMap throws ClassCastException. With 25 entries, the header
            // reports 25 and only the 20 smallest keys are printed.
            final SortedMap<K, R> sortedMap = new TreeMap<>(map);
            int i = 0;
            for (Map.Entry<K, R> entry : sortedMap.entrySet()) {
                sb.append("    ").append(entry).append("\n");
                if (++i >= CAP) {
                    break;
                }
            }
        }
    }

    /**
     * Works like appendMap, but each line shows the key with the expected (left) and actual
     * (right) values of one mismatched entry.
     */
    private static <K, R> void appendMapValueDifference(final StringBuilder sb, final Map<K, MapDifference.ValueDifference<R>> map, final String format) {
        if (map.size() > 0) {
            final int CAP = 20;
            sb.append("\n");
            sb.append(String.format(format, map.size()));
            if (map.size() > CAP) {
                sb.append("(the first ").append(CAP).append(" listed)");
            }
            sb.append(":\n");

            final SortedMap<K, MapDifference.ValueDifference<R>> sortedMap = new TreeMap<>(map);
            int i = 0;
            for (Map.Entry<K, MapDifference.ValueDifference<R>> entry : sortedMap.entrySet()) {
                // leftValue comes from the expected map and rightValue from the actual one,
                // because checkMaps passes expected as the left argument of Maps.difference.
                sb.append("    ").append(entry.getKey()).append(" expected: ").append(entry.getValue().leftValue()).append("; actual: ").append(entry.getValue().rightValue()).append("\n");
                if (++i >= CAP) {
                    break;
                }
            }
        }
    }

    private static <K, R> void checkMaps(final Map<K, R> expected, final Map<K, R> actual) {
        // The report is built only after a mismatch. Equal maps return at once, and that includes
        // two empty maps.
        if (!Objects.equals(expected, actual)) {
            MapDifference<K, R> mapDifference = Maps.difference(expected, actual);
            StringBuilder sb = new StringBuilder();
            // Lists missing keys first, then extra keys, then keys with wrong values, and finally
            // the matched pairs as context.
            appendMap(sb, mapDifference.entriesOnlyOnLeft(), "ERROR. %d expected key(s) not found in student result");
            appendMap(sb, mapDifference.entriesOnlyOnRight(), "ERROR. %d unexpected key(s) found in student result");
            appendMapValueDifference(sb, mapDifference.entriesDiffering(), "ERROR. %d key(s) associated with incorrect value(s)");
            appendMap(sb, mapDifference.entriesInCommon(), "SUCCESS. %d key value pair(s) matched");
            // Always fails at this point, with the accumulated report as the message.
            Assert.assertTrue(sb.toString(), false);
        }
    }

    // ===========================================================================
    // Mapper Solutions
    // ===========================================================================

    private static <E, K, V> Mapper<E, K, V> createMapper(final TestApplication testApplication, final MapperSolution mapperSolution) {
        // The INSTRUCTOR case builds a local reference mapper for each application. Any other
        // choice delegates to the enum's create method. The raw casts let the concrete mapper
        // types fit the caller's inferred type parameters.
        switch (mapperSolution) {
            case INSTRUCTOR:
                switch (testApplication) {
                    case CARDS:
                        return (Mapper) new InstructorCardMapper();
                    case CHOLERA:
                        return (Mapper) new InstructorCholeraMapper();
                    case TWELVE_MER:
                        // TWELVE_MER is the k-mer application fixed at k = 12.
                        return (Mapper) new InstructorKMerMapper(12);
                    case WORD_COUNT:
                        return (Mapper) new InstructorWordCountMapper();
                    case MUTUAL_FRIENDS:
                        return (Mapper) new InstructorMutualFriendsMapper();
                    default:
                        // Fails fast on an application that has no reference mapper.
                        throw new RuntimeException(testApplication.name());
                }
            default:
                return mapperSolution.create(testApplication);
        }
    }

    /**
     * The "official" Mapper for Cards.
     */
    private static class InstructorCardMapper implements Mapper<Deck, Suit, Integer> {
        @Override
        public void map(final Deck deck, final BiConsumer<Suit, Integer> keyValuePairConsumer) {
            // Only cards whose rank is numeric produce a pair, keyed by suit with the rank's
            // numeric value. Any other card produces nothing.
            for (Card card : deck) {
                if (card.getRank().isNumeric()) {
                    keyValuePairConsumer.accept(card.getSuit(), card.getRank().getNumericValue());
                }
            }
        }
    }

    /**
     * The "official" Mapper for Cholera.
     */
    private static class InstructorCholeraMapper implements Mapper<CholeraDeath, WaterPump, Integer> {
        @Override
        public void map(final CholeraDeath death, final BiConsumer<WaterPump, Integer> keyValuePairConsumer) {
            // Starting at Double.MAX_VALUE means the first pump with any finite distance becomes
            // the initial candidate.
            double minDistance = Double.MAX_VALUE;
            WaterPump closestPump = null;
            for (WaterPump pump : WaterPump.values()) {
                double distance = death.getLocation().getDistanceTo(pump.getLocation());
                // in case of tie, the first one that was at this distance away wins
                if (distance < minDistance) {
                    closestPump = pump;
                    minDistance = distance;
                }
            }
            // Each death produces exactly one pair (closest pump, 1). If WaterPump.values() were
            // empty, the key would be null.
            keyValuePairConsumer.accept(closestPump, 1);
        }
    }

    /**
     * The "official" Mapper for k-mers.
     */
    private static class InstructorKMerMapper implements Mapper<byte[], String, Integer> {
        /**
         * The k-mer length, fixed at construction.
         */
        private final int kMerLength;

        public InstructorKMerMapper(final int kMerLength) {
            this.kMerLength = kMerLength;
        }

        @Override
        public void map(final byte[] sequence, final BiConsumer<String, Integer> keyValuePairConsumer) {
            // Counts the start offsets where a full k-mer fits. Length 14 with k = 12 gives N = 3,
            // at offsets 0, 1 and 2. A sequence shorter than k gives N <= 0, so no pairs are
            // produced.
            final int N = sequence.length - kMerLength + 1;
            for (int i = 0; i < N; i++) {
                final String kMer = toStringKMer(sequence, i, kMerLength);
                keyValuePairConsumer.accept(kMer, 1);
            }
        }

        private static String toStringKMer(final byte[] sequence, final int offset, final int kMerLength) {
            // Decodes exactly kMerLength bytes, starting at offset, as UTF-8 text.
            return new String(sequence, offset, kMerLength, StandardCharsets.UTF_8);
        }
    }

    /**
     * The "official" Mapper for MutualFriends.
     */
    private static class InstructorMutualFriendsMapper implements Mapper<Account, OrderedPair<AccountId>, Set<AccountId>> {
        @Override
        public void map(final Account account, final BiConsumer<OrderedPair<AccountId>, Set<AccountId>> keyValuePairConsumer) {
            // Produces one pair for each friend. The key pairs this account's id with the friend's
            // id, and the value is this account's whole friend set.
            final AccountId id = account.getId();
            final Set<AccountId> friendIds = account.getFriendIds();
            for (final AccountId friendId : friendIds) {
                final OrderedPair<AccountId> keyOut = new OrderedPair<>(id, friendId);
                // The same set instance is shared by every pair this account produces, so later
                // stages must not modify it.
                final Set<AccountId> valueOut = friendIds;
                keyValuePairConsumer.accept(keyOut, valueOut);
            }
        }
    }

    /**
     * A reference word-count mapper. It produces (lower-cased word, 1) for each word and skips
     * empty strings. createTruthAndBeautyWordCount uses the same rule.
     */
    private static class InstructorWordCountMapper implements Mapper<TextSection, String, Integer> {
        @Override
        public void map(final TextSection section, final BiConsumer<String, Integer> keyValuePairConsumer) {
            for (String word : section.getWords()) {
                if (word.length() > 0) {
                    keyValuePairConsumer.accept(word.toLowerCase(), 1);
                }
            }
        }
    }

    // ===========================================================================
    // Collector Solutions
    // ===========================================================================

    private static <E, V, A, R> Collector<V, A, R> createCollector(final TestApplication testApplication, final CollectorSolution collectorSolution, final E[] input) {
        // INSTRUCTOR builds local list-based reducers. The remaining cases delegate to
        // CollectorSolution.create, except STUDENT_FINISHER_ONLY, which mixes the two.
        switch (collectorSolution) {
            case INSTRUCTOR:
                switch (testApplication) {
                    case CARDS:
                    case CHOLERA:
                    case TWELVE_MER:
                    case WORD_COUNT:
                        // All four counting applications produce integer 1s or numeric ranks, so
                        // they share the summing reducer.
                        return (Collector) new InstructorIntegerSumClassicReducer();
                    case MUTUAL_FRIENDS:
                        // The cast requires input to really be an Account[] for MUTUAL_FRIENDS.
                        // The id universe is computed from the input before any mapping runs.
                        final AccountId[] universe = MutualFriendsTestUtils.getUniverseOfIds((Account[]) input);
                        return (Collector) new InstructorMutualFriendsClassicReducer(universe);
                    default:
                        throw new RuntimeException(testApplication.name());
                }
            case STUDENT_FINISHER_ONLY:
                // Takes only the finisher from the STUDENT_COMPLETE collector and wraps it in
                // list-based supply, accumulate and combine steps. That finisher must therefore
                // accept a List of values as its container.
                return (Collector) new InstructorCustomFinisherClassicReducer<>(CollectorSolution.STUDENT_COMPLETE.create(testApplication, input).finisher());
            case STUDENT_COMPLETE:
                return collectorSolution.create(testApplication, input);
            case NOT_USED_STUDENT_WARM_UP:
                return collectorSolution.create(testApplication, input);
            default:
                // Any unhandled enum constant fails here with its name.
                throw new RuntimeException(Objects.toString(collectorSolution));
        }
    }

    /**
     * The accumulation container is a plain ArrayList of every value, so the whole group reaches
     * the finisher. Subclasses supply only the finisher. IDENTITY_FINISH is not declared, so the
     * matrix framework always applies the finisher.
     */
    abstract static class InstructorClassicReducer<V, R> implements Collector<V, List<V>, R> {
        private InstructorClassicReducer() {
        }

        @Override
        public Supplier<List<V>> supplier() {
            return new Supplier<List<V>>() {
                @Override
                public List<V> get() {
                    // A small starting capacity, since most groups hold only a few values. The
                    // list grows as needed.
                    return new ArrayList<>(5);
                }
            };
        }

        @Override
        public BiConsumer<List<V>, V> accumulator() {
            return new BiConsumer<List<V>, V>() {
                @Override
                public void accept(final List<V> prevList, final V v) {
                    prevList.add(v);
                }
            };
        }

        @Override
        public BinaryOperator<List<V>> combiner() {
            return new BinaryOperator<List<V>>() {
                @Override
                public List<V> apply(final List<V> prevList, final List<V> nextList) {
                    // Appends the second list onto the first and returns the first, modifying it
                    // in place. The matrix framework stores that returned list back into the row-0
                    // map.
                    prevList.addAll(nextList);
                    return prevList;
                }
            };
        }

        @Override
        public Set<Characteristics> characteristics() {
            // UNORDERED tells consumers that the group's result must not depend on the order in
            // which values arrive.
            return EnumSet.of(Characteristics.UNORDERED);
        }
    }

    /**
     * Classic reducer that sums a group of integers.
     */
    static class InstructorIntegerSumClassicReducer extends InstructorClassicReducer<Integer, Integer> {
        private InstructorIntegerSumClassicReducer() {
            super();
        }

        @Override
        public Function<List<Integer>, Integer> finisher() {
            return new Function<List<Integer>, Integer>() {
                @Override
                public Integer apply(final List<Integer> group) {
                    int sum = 0;
                    for (final int number : group) {
                        sum += number;
                    }
                    return sum;
                }
            };
        }
    }

    /**
     * Uses the same list-based supply, accumulate and combine steps as InstructorClassicReducer,
     * but returns a finisher passed in from outside. This lets one finisher be tested on its own
     * against reference accumulation.
     */
    static class InstructorCustomFinisherClassicReducer<V, R> implements Collector<V, List<V>, R> {
        /**
         * The finisher is returned as given by finisher(), without wrapping.
         */
        private Function<List<V>, R> finisher;

        public InstructorCustomFinisherClassicReducer(final Function<List<V>, R> finisher) {
            this.finisher = finisher;
        }

        @Override
        public Supplier<List<V>> supplier() {
            return new Supplier<List<V>>() {
                @Override
                public List<V> get() {
                    return new ArrayList<>(5);
                }
            };
        }

        @Override
        public BiConsumer<List<V>, V> accumulator() {
            return new BiConsumer<List<V>, V>() {
                @Override
                public void accept(final List<V> prevList, final V v) {
                    prevList.add(v);
                }
            };
        }

        @Override
        public BinaryOperator<List<V>> combiner() {
            return new BinaryOperator<List<V>>() {
                @Override
                public List<V> apply(final List<V> prevList, final List<V> nextList) {
                    prevList.addAll(nextList);
                    return prevList;
                }
            };
        }

        @Override
        public Function<List<V>, R> finisher() {
            return finisher;
        }

        @Override
        public Set<Characteristics> characteristics() {
            return EnumSet.of(Characteristics.UNORDERED);
        }
    }

    /**
     * Finishes a group made of the friend sets produced for one account pair, and returns their
     * common friends.
     */
    static class InstructorMutualFriendsClassicReducer extends InstructorClassicReducer<Set<AccountId>, MutualFriendIds> {
        /**
         * The candidate ids are checked in this order. A mutual friend must appear here to be
         * found.
         */
        final List<AccountId> universe;

        public InstructorMutualFriendsClassicReducer(final AccountId[] universe) {
            super();
            // Arrays.asList gives a fixed-size list view backed by the passed array.
            this.universe = Arrays.asList(universe);
        }

        @Override
        public Function<List<Set<AccountId>>, MutualFriendIds> finisher() {
            return new Function<List<Set<AccountId>>, MutualFriendIds>() {
                @Override
                public MutualFriendIds apply(final List<Set<AccountId>> group) {
                    final MutualFriendIds result;
                    // A pair counts only when exactly two friend sets arrived for it, one from
                    // each side. One set, or three or more, gives the null instance.
                    if (group.size() != 2) {
                        result = MutualFriendIds.getNullInstance();
                    } else {
                        final Set<AccountId> setOne = group.get(0);
                        final Set<AccountId> setTwo = group.get(1);
                        if (setOne == null || setTwo == null) {
                            result = MutualFriendIds.getNullInstance();
                        } else {
                            final Set<AccountId> mutualFriendIds = new HashSet<>();
                            // Computes the intersection by walking the universe rather than either
                            // set. For example, {b,c,d} and {c,d,e} with universe {a..e} gives
                            // {c,d}.
                            for (final AccountId universeUserId : universe) {
                                if (setOne.contains(universeUserId) && setTwo.contains(universeUserId)) {
                                    mutualFriendIds.add(universeUserId);
                                }
                            }
                            // An empty intersection also maps to the null instance, so a
                            // MutualFriendIds object with no ids is never produced.
                            if (mutualFriendIds.size() > 0) {
                                result = new MutualFriendIds(mutualFriendIds);
                            } else {
                                result = MutualFriendIds.getNullInstance();
                            }
                        }
                    }
                    return result;
                }
            };
        }
    }

    // ===========================================================================
    // MapReduce Framework Solutions
    // ===========================================================================

    /**
     * Runs the given application with the chosen framework, mapper and collector solutions.
     */
    @SuppressWarnings("unchecked")
    private static <E, K, V, R> Map<K, R> mapReduce(final E[] input, final TestApplication testApplication, final FrameworkSolution frameworkSolution, final MapperSolution mapperSolution,
            final CollectorSolution collectorSolution) {
        // The mapper is built first, then the collector, which for MUTUAL_FRIENDS needs the input
        // to derive the id universe.
        final Mapper<E, K, V> mapper = InstructorMapReduceTestUtils.createMapper(testApplication, mapperSolution);
        final Collector<V, ?, R> collector = InstructorMapReduceTestUtils.createCollector(testApplication, collectorSolution, input);
        final MapReduceFramework<E, K, V, ?, R> framework;
        if (frameworkSolution == FrameworkSolution.INSTRUCTOR) {
            // The reference framework uses one map task and one reduce task for each available
            // processor.
            framework = new InstructorMatrixMapReduceFramework<>(mapper, collector);
        } else {
            framework = frameworkSolution.create(mapper, collector);
        }
        return InstructorMapReduceTestUtils.mapReduce(input, framework);
    }

    /**
     * A reference matrix MapReduce. Each row holds one input slice's output, split into columns by
     * key hash. Columns are then merged down into row 0 and finished, with one parallel task per
     * column.
     */
    private static class InstructorMatrixMapReduceFramework<E, K, V, A, R> implements MapReduceFramework<E, K, V, A, R> {
        /**
         * The number of matrix rows, which is also the number of input slices.
         */
        private final int mapTaskCount;
        /**
         * The number of matrix columns, and the modulus used when routing keys.
         */
        private final int reduceTaskCount;
        private final Mapper<E, K, V> mapper;
        private final Collector<V, A, R> collector;

        public InstructorMatrixMapReduceFramework(final Mapper<E, K, V> mapper, final Collector<V, A, R> collector, final int mapTaskCount, final int reduceTaskCount) {
            this.mapper = mapper;
            this.collector = collector;
            this.mapTaskCount = mapTaskCount;
            this.reduceTaskCount = reduceTaskCount;
        }

        public InstructorMatrixMapReduceFramework(final Mapper<E, K, V> mapper, final Collector<V, A, R> collector) {
            // Sizes both dimensions to the processor count reported by the JVM, so matrix shapes
            // can differ from one machine to another.
            this(mapper, collector, Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors());
        }

        public Mapper<E, K, V> getMapper() {
            return mapper;
        }

        public Collector<V, A, R> getCollector() {
            return collector;
        }

        private int getReduceIndex(final K key) {
            // floorMod keeps the index in [0, reduceTaskCount) even for negative hash codes. For
            // example, hashCode -7 with 4 columns gives column 1, where % would give -3. Equal
            // keys always land in the same column across rows.
            return Math.floorMod(key.hashCode(), reduceTaskCount);
        }

        private Map<K, A>[][] mapAndAccumulateAll(final E[] input) throws SuspendableException {
            // The grid starts as all nulls. Each row is filled by the task for its slice in
            // accumulateSlice.
            final Map<K, A>[][] matrix = new Map[mapTaskCount][reduceTaskCount];
            final List<Slice<E[]>> slices = InstructorMapReduceTestUtils.createNSlices(input, mapTaskCount);
            // There is one parallel task per slice, and each writes only its own row, so no two
            // tasks touch the same map.
            Habanero.forall(slices, (Slice<E[]> slice) -> {
                accumulateSlice(matrix, input, slice);
            });
            return matrix;
        }

        @SuppressWarnings("unchecked")
        private Map<K, R> combineAndFinishAll(final Map<K, A>[][] input) throws SuspendableException {
            // Row 0's maps are reused as the output and changed in place, so the passed matrix no
            // longer holds the per-row results afterwards.
            final Map<K, A>[] output = input[0];
            // Columns are independent because a key maps to exactly one column, so each parallel
            // task owns one output map and only reads the other rows of that column.
            Habanero.forall(0, output.length, (final int columnIndex) -> {
                for (int row = 1; row < input.length; ++row) {
                    for (final Map.Entry<K, A> entry : input[row][columnIndex].entrySet()) {
                        output[columnIndex].compute(entry.getKey(), (final K unused, final A prevA) -> {
                            // A key that already exists in row 0 has both containers merged with
                            // the combiner. A new key takes this row's container as it is.
                            return prevA != null ? collector.combiner().apply(prevA, entry.getValue()) : entry.getValue();
                        });
                    }
                }
                // Reduce/Finish in-place for this column
                if (!collector.characteristics().contains(Collector.Characteristics.IDENTITY_FINISH)) {
                    for (final Map.Entry<K, A> entry : output[columnIndex].entrySet()) {
                        // The finished R value is stored in the Map<K,A> slot through an unchecked
                        // cast. That is why the merged maps are later treated as Map<K,R>.
                        entry.setValue((A) collector.finisher().apply(entry.getValue()));
                    }
                }
            });
            // The array of finished column maps is passed to MultiWrapMap, and the result is cast
            // to Map<K,R>.
            return (Map<K, R>) new MultiWrapMap(output);
        }

        @Override
        public Map<K, R> mapReduceAll(final E[] input) throws SuspendableException {
            // Both phases run inside the caller's Habanero context. The second phase consumes and
            // modifies the first phase's matrix.
            final Map<K, A>[][] mapAndGroupAllResult = mapAndAccumulateAll(input);
            return combineAndFinishAll(mapAndGroupAllResult);
        }

        // Maps one slice of the input into its row of the matrix
        @SuppressWarnings("unchecked")
        private void accumulateSlice(final Map<K, A>[][] maps, final Object[] input, final Slice slice) throws SuspendableException {
            // The slice id picks the row, so every row index from 0 to mapTaskCount - 1 receives
            // exactly one slice.
            final int rowIndex = slice.getSliceIndexId();
            for (int columnIndex = 0; columnIndex < maps[rowIndex].length; ++columnIndex) {
                // Allocates this row's column maps inside the slice's own task, so every cell
                // exists even when the slice produces nothing.
                maps[rowIndex][columnIndex] = new HashMap<K, A>();
            }
            for (int i = slice.getMinInclusive(); i < slice.getMaxExclusive(); ++i) {
                mapper.map((E) input[i], (final K key, final V value) -> {
                    final int reduceIndex = getReduceIndex(key);
                    final Map<K, A> dictionary = maps[rowIndex][reduceIndex];
                    dictionary.compute(key, (final K unusedKey, final A prevAccumulation) -> {
                        // A key's first value creates a fresh container from the supplier. Later
                        // values add to the same container in place.
                        final A nextAccumulation = prevAccumulation != null ? prevAccumulation : collector.supplier().get();
                        collector.accumulator().accept(nextAccumulation, value);
                        return nextAccumulation;
                    });
                });
            }
        }
    }

    // ===========================================================================
    // End-to-End Testing
    // ===========================================================================

    public static <E, K, V, R> void testInput(final E[] input, final TestApplication testApplication, final FrameworkSolution frameworkSolution, final MapperSolution mapperSolution,
            final CollectorSolution collectorSolution) {
        // The reference run always uses INSTRUCTOR for the framework, mapper and collector. It is
        // the expected side of checkMaps, so mismatches are reported relative to it.
        InstructorMapReduceTestUtils.checkMaps(
                InstructorMapReduceTestUtils.mapReduce(input, testApplication, FrameworkSolution.INSTRUCTOR, MapperSolution.INSTRUCTOR, CollectorSolution.INSTRUCTOR),
                InstructorMapReduceTestUtils.mapReduce(input,
                        testApplication,
                        frameworkSolution,
                        mapperSolution,
                        collectorSolution));
    }

    /**
     * Sequentially counts the lower-cased, non-empty words of the given sections.
     */
    private static Map<String, Integer> createTruthAndBeautyWordCount(final TextSection[] textSections) {
        // A plain sequential count used to check that the reference MapReduce pipeline itself
        // produces correct word counts.
        final Map<String, Integer> truthAndBeauty = new HashMap<>();
        for (final TextSection lineOfWords : textSections) {
            for (final String word : lineOfWords.getWords()) {
                if (word.length() > 0) {
                    // Applies the same rule as the word-count mapper: skip empty words and
                    // lower-case the rest. Each occurrence adds 1.
                    truthAndBeauty.compute(word.toLowerCase(), (final String k, final Integer v) -> {
                        return v != null ? v + 1 : 1;
                    });
                }
            }
        }
        return truthAndBeauty;
    }

    /**
     * Validation—the result of the MapReduce task should be this.
     */
    public static void checkInstructorWordCountSolution(final TextSection[] input) {
        // Checks the reference pipeline against an independent sequential count, not against code
        // under test.
        final Map<String, Integer> expectedResult = InstructorMapReduceTestUtils.createTruthAndBeautyWordCount(input);
        final Map<String, Integer> actualResult = InstructorMapReduceTestUtils.mapReduce(input, TestApplication.WORD_COUNT, FrameworkSolution.INSTRUCTOR, MapperSolution.INSTRUCTOR,
                CollectorSolution.INSTRUCTOR);
        Assert.assertEquals("something is broken in the instructors \"solution\"", expectedResult, actualResult);
    }

    // ===========================================================================
    // Cholera Application
    // ===========================================================================

    private static Map<WaterPump, Integer> mapReduceCholera(final CholeraOutbreakVisualizationApp viz, final Stage primaryStage, final Mapper<CholeraDeath, WaterPump, Integer> mapper) {
        // Refuses to run under JUnit. The visualization and stage arguments only need to be
        // non-null.
        JUnitInstructorUtils.requireNotJUnitTest();
        Objects.requireNonNull(viz);
        Objects.requireNonNull(primaryStage);
        final MutableObject<Map<WaterPump, Integer>> result = new MutableObject<>();
        Habanero.launchHabaneroApp(() -> {
            // Uses the reference matrix framework with the library Collectors.summingInt in place
            // of the list reducer. Only the mapper differs between the two public entry points.
            final MapReduceFramework<CholeraDeath, WaterPump, Integer, ?, Integer> instructorFramework = new InstructorMatrixMapReduceFramework<>(mapper, Collectors.summingInt(Integer::intValue));
            // The input is the fixed SohoCholeraOutbreak1854 death list, not a caller-supplied
            // array.
            result.setValue(instructorFramework.mapReduceAll(SohoCholeraOutbreak1854.getDeaths()));
        });
        return result.getValue();
    }

    public static Map<WaterPump, Integer> mapReduceCholeraStudent(final CholeraOutbreakVisualizationApp viz, final Stage primaryStage) {
        return mapReduceCholera(viz, primaryStage, new CholeraMapper());
    }

    public static Map<WaterPump, Integer> mapReduceCholeraInstructor(final CholeraOutbreakVisualizationApp viz, final Stage primaryStage) {
        return mapReduceCholera(viz, primaryStage, new InstructorCholeraMapper());
    }

    // ===========================================================================
    // Simple MapReduce
    // ===========================================================================

    private static <E, K, V> List<KeyValuePair<K, V>>[] simpleMapAll(final E[] input, final Mapper<E, K, V> mapper) throws SuspendableException {
        // Creates one list per input item, at the same index, so the mapper output stays aligned
        // with the input.
        final List<KeyValuePair<K, V>>[] lists = new List[input.length];
        Habanero.forall(0, lists.length, (final int i) -> {
            // Each parallel iteration writes only its own slot. The LinkedList keeps pairs in the
            // order they were produced, which the comparisons against this output rely on.
            lists[i] = new LinkedList<>();
            mapper.map(input[i], (k, v) -> lists[i].add(new KeyValuePair<>(k, v)));
        });
        return lists;
    }

    private static <E, K, V, A, R> Map<K, A> simpleAccumulateAll(final List<KeyValuePair<K, V>>[] mapAllResults, final Collector<V, A, R> collector) {
        // A sequential grouping step. Each key gets one container from the supplier, and every
        // value is accepted into it in input order.
        final Map<K, A> dictionary = new HashMap<>();
        for (final Collection<KeyValuePair<K, V>> keyValuePairs : mapAllResults) {
            for (final KeyValuePair<K, V> keyValuePair : keyValuePairs) {
                // The container is created once per key and then modified in place by the
                // accumulator, so the collector's container must be mutable.
                final A accumulationBuffer = dictionary.computeIfAbsent(keyValuePair.getKey(), (k) -> collector.supplier().get());
                collector.accumulator().accept(accumulationBuffer, keyValuePair.getValue());
            }
        }
        return dictionary;
    }

    private static <K, V, A, R> Map<K, R> simpleFinishAll(final Map<K, A> accumulateAllResult, final Collector<V, A, R> collector) throws SuspendableException {
        // A ConcurrentHashMap because the parallel tasks below insert into it at the same time. A
        // finisher that returns null, or a null key, throws NullPointerException on put.
        final Map<K, R> reduceAllResults = new ConcurrentHashMap<>();
        Habanero.forall(accumulateAllResult.entrySet(), (final Map.Entry<K, A> entry) -> {
            putFinishedEntry(reduceAllResults, collector, entry);
        });
        return reduceAllResults;
    }

    /**
     * Applies the finisher to one entry's container and stores the result under the same key.
     */
    private static void putFinishedEntry(final Map reduceAllResults, final Collector collector, final Map.Entry entry) throws SuspendableException {
        reduceAllResults.put(entry.getKey(), collector.finisher().apply(entry.getValue()));
    }

    // ===========================================================================
    // Warm-Up stuff
    // ===========================================================================

    public static <E, K, V> void checkWarmUpMapItems(final E[] input, final TestApplication application, final Mapper<E, K, V> mapper) throws SuspendableException {
        // Builds the expected per-item pair lists with the reference mapper, then replays the
        // mapper under test item by item against them.
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        final List<KeyValuePair<K, V>>[] expected = simpleMapAll(input, instructorMapper);
        int i = 0;
        for (final List<KeyValuePair<K, V>> list : expected) {
            final Iterator<KeyValuePair<K, V>> iterator = list.iterator();
            // Each pair produced must match the next expected pair, in order, by key and by value.
            // An extra pair fails at the hasNext check.
            mapper.map(input[i], (k, v) -> {
                Assert.assertTrue(iterator.hasNext());
                final KeyValuePair<K, V> expectedKV = iterator.next();
                Assert.assertEquals(expectedKV.getKey(), k);
                Assert.assertEquals(expectedKV.getValue(), v);
            });
            // Fails if the mapper emitted fewer pairs than the instructor mapper did for this item.
            Assert.assertFalse(iterator.hasNext());
            i++;
        }
    }

    public static <E, K, V> void checkSimpleMapAll(final E[] input, final TestApplication application, final MapperSolution mapperSolution, final SimpleMapAllSolution simpleMapAllSolution)
            throws SuspendableException {
        // Only the map step differs between the two sides, and both start from the same input and
        // application.
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        final List<KeyValuePair<K, V>>[] expected = simpleMapAll(input, instructorMapper);
        final Mapper<E, K, V> mapper = InstructorMapReduceTestUtils.createMapper(application, mapperSolution);
        final List<KeyValuePair<K, V>>[] actual;
        switch (simpleMapAllSolution) {
            case INSTRUCTOR:
                actual = simpleMapAll(input, mapper);
                break;
            default:
                actual = simpleMapAllSolution.mapAll(application, input, mapper);
        }
        // Checks the array length, then compares each item's list with List.equals, so pair order
        // within an item matters.
        Assert.assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; ++i) {
            Assert.assertEquals(expected[i], actual[i]);
        }
    }

    public static <E, K, V, A, R> void checkSimpleAccumulateAll(final E[] input, final TestApplication application, final CollectorSolution collectorSolution,
            final SimpleAccumulateAllSolution simpleAccumulateAllSolution) throws SuspendableException {
        // The expected side uses the reference mapper and collector, and the step under test
        // reuses the same map output.
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        @SuppressWarnings("unchecked")
        final Collector<V, A, R> instructorCollector = InstructorMapReduceTestUtils.createCollector(application, CollectorSolution.INSTRUCTOR, input);
        final List<KeyValuePair<K, V>>[] mapAllResult = simpleMapAll(input, instructorMapper);
        final Map<K, A> expected = simpleAccumulateAll(mapAllResult, instructorCollector);
        // Only the collector and the accumulate step differ from the expected side. The containers
        // are compared directly, so their types and contents must match.
        final Collector<V, A, R> collector = InstructorMapReduceTestUtils.createCollector(application, collectorSolution, input);
        final Map<K, A> actual;
        switch (simpleAccumulateAllSolution) {
            case INSTRUCTOR:
                actual = simpleAccumulateAll(mapAllResult, collector);
                break;
            default:
                actual = simpleAccumulateAllSolution.accumulateAll(application, mapAllResult, collector);
        }
        checkMaps(expected, actual);
    }

    public static <E, K, V, A, R> void checkSimpleFinishAll(final E[] input, final TestApplication application, final CollectorSolution collectorSolution,
            final SimpleFinishAllSolution simpleFinishAllSolution) throws SuspendableException {
        // The expected side uses the reference mapper and collector for every step.
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        @SuppressWarnings("unchecked")
        final Collector<V, A, R> instructorCollector = InstructorMapReduceTestUtils.createCollector(application, CollectorSolution.INSTRUCTOR, input);
        final List<KeyValuePair<K, V>>[] mapAllResult = simpleMapAll(input, instructorMapper);
        // This accumulated map feeds both sides, so only the finish step and the collector's
        // finisher are tested. The collector under test must therefore accept the reference
        // container type.
        final Map<K, A> accumulateAllResult = simpleAccumulateAll(mapAllResult, instructorCollector);
        final Map<K, R> expected = simpleFinishAll(accumulateAllResult, instructorCollector);
        final Collector<V, A, R> collector = InstructorMapReduceTestUtils.createCollector(application, collectorSolution, input);
        final Map<K, R> actual;
        switch (simpleFinishAllSolution) {
            case INSTRUCTOR:
                actual = simpleFinishAll(accumulateAllResult, collector);
                break;
            default:
                actual = simpleFinishAllSolution.finishAll(application, accumulateAllResult, collector);
        }
        checkMaps(expected, actual);
    }

    public static <E, K, V, A, R> void checkSimple(final E[] input, final TestApplication application, final MapperSolution mapperSolution, final CollectorSolution collectorSolution,
            final SimpleMapAllSolution simpleMapAllSolution, final SimpleAccumulateAllSolution simpleAccumulateAllSolution, final SimpleFinishAllSolution simpleFinishAllSolution)
            throws SuspendableException {
        // The expected side runs all three simple steps with reference parts. The actual side runs
        // each step through its chosen solution, feeding each output into the next.
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        @SuppressWarnings("unchecked")
        final Collector<V, A, R> instructorCollector = InstructorMapReduceTestUtils.createCollector(application, CollectorSolution.INSTRUCTOR, input);
        final List<KeyValuePair<K, V>>[] expectedMapAllResult = simpleMapAll(input, instructorMapper);
        final Map<K, A> expectedAccumulateAllResult = simpleAccumulateAll(expectedMapAllResult, instructorCollector);
        final Map<K, R> expected = simpleFinishAll(expectedAccumulateAllResult, instructorCollector);
        final Mapper<E, K, V> mapper = InstructorMapReduceTestUtils.createMapper(application, mapperSolution);
        final Collector<V, A, R> collector = InstructorMapReduceTestUtils.createCollector(application, collectorSolution, input);
        final List<KeyValuePair<K, V>>[] mapAllResult;
        // Errors from earlier steps carry forward, so a mismatch only shows up in the final
        // comparison of finished results.
        switch (simpleMapAllSolution) {
            case INSTRUCTOR:
                mapAllResult = simpleMapAll(input, mapper);
                break;
            default:
                mapAllResult = simpleMapAllSolution.mapAll(application, input, mapper);
        }
        final Map<K, A> accumulateAllResult;
        switch (simpleAccumulateAllSolution) {
            case INSTRUCTOR:
                accumulateAllResult = simpleAccumulateAll(mapAllResult, collector);
                break;
            default:
                accumulateAllResult = simpleAccumulateAllSolution.accumulateAll(application, mapAllResult, collector);
        }
        final Map<K, R> actual;
        switch (simpleFinishAllSolution) {
            case INSTRUCTOR:
                actual = simpleFinishAll(accumulateAllResult, collector);
                break;
            default:
                actual = simpleFinishAllSolution.finishAll(application, accumulateAllResult, collector);
        }
        checkMaps(expected, actual);
    }

    // ===========================================================================
    // Matrix MapReduce
    // ===========================================================================

    public static <E, K, V, A, R> void checkMatrixMapAndAccumulateAll(final E[] input, final TestApplication application, final MapperSolution mapperSolution,
            final CollectorSolution collectorSolution, final MatrixMapAccumulateAllSolution matrixMapAccumulateAllSolution) throws SuspendableException {
        // Both sides use matrix frameworks sized to the processor count, so the same slicing and
        // key routing apply to both.
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        @SuppressWarnings("unchecked")
        final Collector<V, A, R> instructorCollector = InstructorMapReduceTestUtils.createCollector(application, CollectorSolution.INSTRUCTOR, input);
        final InstructorMatrixMapReduceFramework<E, K, V, A, R> instructorFramework = new InstructorMatrixMapReduceFramework<>(instructorMapper, instructorCollector);
        final Map<K, A>[][] expected = instructorFramework.mapAndAccumulateAll(input);
        final Mapper<E, K, V> mapper = InstructorMapReduceTestUtils.createMapper(application, mapperSolution);
        final Collector<V, A, R> collector = InstructorMapReduceTestUtils.createCollector(application, collectorSolution, input);
        final Map<K, A>[][] actual;
        switch (matrixMapAccumulateAllSolution) {
            case INSTRUCTOR:
                final InstructorMatrixMapReduceFramework<E, K, V, A, R> framework = new InstructorMatrixMapReduceFramework<>(mapper, collector);
                actual = framework.mapAndAccumulateAll(input);
                break;
            default:
                // Delegated solutions are compared cell by cell, so they must use the same slice
                // bounds and route each key to column floorMod(hashCode, column count) to match.
                actual = matrixMapAccumulateAllSolution.mapAndAccumulateAll(input, mapper, collector);
        }
        // Compares row counts first, then each row's column count, then each cell's map.
        Assert.assertEquals(actual.length, expected.length);
        for (int r = 0; r < expected.length; ++r) {
            final Map<K, A>[] expectedRow = expected[r];
            final Map<K, A>[] actualRow = actual[r];
            Assert.assertEquals(expectedRow.length, actualRow.length);
            for (int c = 0; c < expectedRow.length; ++c) {
                checkMaps(expectedRow[c], actualRow[c]);
            }
        }
    }

    public static <E, K, V, A, R> void checkMatrixCombineAndFinishAll(final E[] input, final TestApplication application, final CollectorSolution collectorSolution,
            final MatrixCombineFinishAllSolution matrixCombineFinishAllSolution) throws SuspendableException {
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        @SuppressWarnings("unchecked")
        final Collector<V, A, R> instructorCollector = InstructorMapReduceTestUtils.createCollector(application, CollectorSolution.INSTRUCTOR, input);
        final InstructorMatrixMapReduceFramework<E, K, V, A, R> instructorFramework = new InstructorMatrixMapReduceFramework<>(instructorMapper, instructorCollector);
        // The expected side is a full reference run with the reference collector.
        final Map<K, R> expected = instructorFramework.mapReduceAll(input);
        // Note: We just pass the student collector to our framework; if it does not at least have a combiner, this will fail.
        final Collector<V, A, R> collector = InstructorMapReduceTestUtils.createCollector(application, collectorSolution, input);
        // This framework pairs the reference mapper with the collector under test. mapReduceAll
        // and mapAndAccumulateAll therefore use that collector's supplier, accumulator and, for
        // the INSTRUCTOR branch, combiner and finisher.
        final InstructorMatrixMapReduceFramework<E, K, V, A, R> framework = new InstructorMatrixMapReduceFramework<>(instructorMapper, collector);
        final Map<K, R> actual;
        switch (matrixCombineFinishAllSolution) {
            case INSTRUCTOR:
                actual = framework.mapReduceAll(input);
                break;
            default:
                final Map<K, A>[][] mapAndAccumulateAllResults = framework.mapAndAccumulateAll(input);
                // Only the combine-and-finish step is delegated, and it receives the matrix built
                // by the reference map-and-accumulate step.
                actual = matrixCombineFinishAllSolution.combineAndFinishAll(mapAndAccumulateAllResults, collector);
        }
        checkMaps(expected, actual);
    }

    public static <E, K, V, A, R> void checkMatrix(final E[] input, final TestApplication application, final MapperSolution mapperSolution, final CollectorSolution collectorSolution,
            final SimpleMapAllSolution simpleMapAllSolution, final SimpleAccumulateAllSolution simpleAccumulateAllSolution, final SimpleFinishAllSolution simpleFinishAllSolution)
            throws SuspendableException {
        final Mapper<E, K, V> instructorMapper = InstructorMapReduceTestUtils.createMapper(application, MapperSolution.INSTRUCTOR);
        @SuppressWarnings("unchecked")
        final Collector<V, A, R> instructorCollector = InstructorMapReduceTestUtils.createCollector(application, CollectorSolution.INSTRUCTOR, input);
        // The expected result comes from the simple sequential pipeline with reference parts. The
        // actual result comes from MatrixMapReduceFramework with the chosen mapper and collector.
        final List<KeyValuePair<K, V>>[] expectedMapAllResult = simpleMapAll(input, instructorMapper);
        final Map<K, A> expectedAccumulateAllResult = simpleAccumulateAll(expectedMapAllResult, instructorCollector);
        final Map<K, R> expected = simpleFinishAll(expectedAccumulateAllResult, instructorCollector);
        final Mapper<E, K, V> mapper = InstructorMapReduceTestUtils.createMapper(application, mapperSolution);
        final Collector<V, A, R> collector = InstructorMapReduceTestUtils.createCollector(application, collectorSolution, input);
        @SuppressWarnings("unchecked")
        final MapReduceFramework<E, K, V, A, R> framework = new MatrixMapReduceFramework(mapper, collector);
        // Runs mapReduceAll directly on the calling thread's context, without launchHabaneroApp.
        // Callers must already be inside a context that allows forall.
        final Map<K, R> actual = framework.mapReduceAll(input);
        checkMaps(expected, actual);
    }
}
