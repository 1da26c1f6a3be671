/*
 * Tests InstructorMapReduceTestUtils on small fixed inputs for each application. Helpers build
 * seeded decks, a five-account friend graph, short text sections and random DNA sequences. The
 * tests run the full job for every application, check a few hand-worked results, and step through
 * the simple and matrix frameworks. Each warm-up mapper check must accept the card mapper and
 * reject mappers that emit too much or nothing.
 */
package mapreduce.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import edu.dalremex.cse231s.junit.InappropriateTestingSolutionUseException;
import edu.dalremex.cse231s.util.OrderedPair;
import edu.rice.hj.api.SuspendableException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;

import mapreduce.apps.cards.core.Card;
import mapreduce.apps.cards.core.Deck;
import mapreduce.apps.cards.core.Rank;
import mapreduce.apps.cards.core.Suit;
import mapreduce.apps.cards.studio.CardMapper;
import mapreduce.apps.cholera.core.SohoCholeraOutbreak1854;
import mapreduce.apps.friends.core.Account;
import mapreduce.apps.friends.core.AccountId;
import mapreduce.apps.friends.core.MutualFriendIds;
import mapreduce.apps.wordcount.core.TextSection;
import mapreduce.framework.core.Mapper;
import mapreduce.framework.matrix.core.MatrixCombineFinishAllSolution;
import mapreduce.framework.matrix.core.MatrixMapAccumulateAllSolution;
import mapreduce.framework.simple.core.SimpleAccumulateAllSolution;
import mapreduce.framework.simple.core.SimpleFinishAllSolution;
import mapreduce.framework.simple.core.SimpleMapAllSolution;

import org.junit.Test;

public class InstructorMapReduceTestUtilsTest {
    /**
     * One Random with a fixed seed shuffles every deck, so the decks differ from each other but
     * are the same on every run.
     */
    private static Deck[] createDecks(final int deckCount) {
        final Random random = new Random(231);
        final Deck[] decks = new Deck[deckCount];
        for (int i = 0; i < deckCount; i++) {
            final List<Card> cards = new ArrayList<>();
            for (final Suit suit : Suit.values()) {
                for (final Rank rank : Rank.values()) {
                    cards.add(new Card(rank, suit));
                }
            }
            Collections.shuffle(cards, random);
            decks[i] = new Deck(cards);
        }
        return decks;
    }

    private static AccountId id(final int id) {
        return new AccountId(id);
    }

    /**
     * 0, 1 and 2 are all friends; 3 is a friend of 0 and 4; 4's friend 9 has no account here.
     */
    private static Account[] createAccounts() {
        return new Account[] { new Account(id(0), Set.of(id(1), id(2), id(3))), new Account(id(1), Set.of(id(0), id(2))), new Account(id(2), Set.of(id(0), id(1))),
                new Account(id(3), Set.of(id(0), id(4))), new Account(id(4), Set.of(id(3), id(9))) };
    }

    /**
     * Punctuation, dashes, apostrophes and digits are all here to exercise word splitting.
     */
    private static TextSection[] createTextSections() {
        return new TextSection[] { new TextSection("\"Beauty is truth, truth beauty,\"--that is all"), new TextSection("Ye know on earth, and all ye need to know."),
                new TextSection("It's 1819; it isn't 2019.") };
    }

    private static byte[][] createSequences() {
        final Random random = new Random(12);
        final byte[][] sequences = new byte[5][];
        for (int i = 0; i < sequences.length; i++) {
            final StringBuilder sequence = new StringBuilder();
            // Lengths are 0, 40, 80, 120 and 160, so the first sequence is empty and yields no
            // 12-mers.
            for (int j = i * 40; j > 0; j--) {
                sequence.append("ACGT".charAt(random.nextInt(4)));
            }
            sequences[i] = sequence.toString().getBytes(StandardCharsets.US_ASCII);
        }
        return sequences;
    }

    private static Object[] createInput(final TestApplication application) {
        switch (application) {
            case CARDS:
                return createDecks(3);
            case CHOLERA:
                return SohoCholeraOutbreak1854.getDeaths();
            case TWELVE_MER:
                return createSequences();
            case WORD_COUNT:
                return createTextSections();
            default:
                // Every other application is given the accounts.
                return createAccounts();
        }
    }

    @Test
    public void testInputWithStudentChoicesForEachApplication() {
        // Every application runs through the same full job with the student framework, mapper and
        // collector.
        for (final TestApplication application : TestApplication.values()) {
            InstructorMapReduceTestUtils.testInput(createInput(application), application, FrameworkSolution.STUDENT, MapperSolution.STUDENT, CollectorSolution.STUDENT_COMPLETE);
        }
    }

    @Test
    public void applicationsFollowTheirRules() throws SuspendableException {
        // One shuffled deck; all four suits are expected to reach the same total.
        final Map<Suit, Integer> sums = FrameworkSolution.STUDENT.create(new CardMapper(), CollectorSolution.STUDENT_COMPLETE.create(TestApplication.CARDS, null))
                .mapReduceAll(createDecks(1));
        assertEquals(Map.of(Suit.CLUBS, 54, Suit.DIAMONDS, 54, Suit.HEARTS, 54, Suit.SPADES, 54), sums);

        final Account[] accounts = createAccounts();
        final Map<OrderedPair<AccountId>, MutualFriendIds> mutualFriends = FrameworkSolution.STUDENT
                .create(MapperSolution.STUDENT.<Account, OrderedPair<AccountId>, Set<AccountId>>create(TestApplication.MUTUAL_FRIENDS),
                        CollectorSolution.STUDENT_COMPLETE.create(TestApplication.MUTUAL_FRIENDS, accounts))
                .mapReduceAll(accounts);
        // Account 1 has friends {0, 2} and account 0 has {1, 2, 3}; their shared friend is 2.
        assertEquals(new MutualFriendIds(Set.of(id(2))), mutualFriends.get(new OrderedPair<>(id(1), id(0))));
        // Account 9 has no entry of its own, and the pair is expected to map to the null instance.
        assertEquals(MutualFriendIds.getNullInstance(), mutualFriends.get(new OrderedPair<>(id(4), id(9))));
        // Account 0 has friends {1, 2, 3} and account 3 has {0, 4}; they share no friend, so the
        // pair maps to the null instance.
        assertEquals(MutualFriendIds.getNullInstance(), mutualFriends.get(new OrderedPair<>(id(0), id(3))));

        // The opening quote makes an empty first word, and "--" separates beauty from that.
        assertArrayEquals(new String[] { "", "Beauty", "is", "truth", "truth", "beauty", "that", "is", "all" }, createTextSections()[0].getWords());
        assertEquals(490, SohoCholeraOutbreak1854.getDeaths().length);
    }

    @Test
    public void choleraRefusesToRunUnderJUnit() {
        // The refusal is expected even though both arguments are null.
        assertThrows(InappropriateTestingSolutionUseException.class, () -> InstructorMapReduceTestUtils.mapReduceCholeraStudent(null, null));
    }

    @Test
    public void simpleSteps() throws SuspendableException {
        final Account[] accounts = createAccounts();
        InstructorMapReduceTestUtils.checkSimpleMapAll(accounts, TestApplication.MUTUAL_FRIENDS, MapperSolution.STUDENT, SimpleMapAllSolution.STUDENT);
        InstructorMapReduceTestUtils.checkSimpleAccumulateAll(accounts, TestApplication.MUTUAL_FRIENDS, CollectorSolution.STUDENT_COMPLETE, SimpleAccumulateAllSolution.STUDENT);
        // Only the finisher is needed, since this step just finishes containers already
        // accumulated.
        InstructorMapReduceTestUtils.checkSimpleFinishAll(createDecks(3), TestApplication.CARDS, CollectorSolution.STUDENT_FINISHER_ONLY, SimpleFinishAllSolution.STUDENT);
        InstructorMapReduceTestUtils.checkSimple(createTextSections(), TestApplication.WORD_COUNT, MapperSolution.STUDENT, CollectorSolution.STUDENT_COMPLETE, SimpleMapAllSolution.STUDENT,
                SimpleAccumulateAllSolution.STUDENT, SimpleFinishAllSolution.STUDENT);
    }

    @Test
    public void matrixSteps() throws SuspendableException {
        InstructorMapReduceTestUtils.checkMatrixMapAndAccumulateAll(createSequences(), TestApplication.TWELVE_MER, MapperSolution.STUDENT, CollectorSolution.STUDENT_COMPLETE,
                MatrixMapAccumulateAllSolution.STUDENT);
        InstructorMapReduceTestUtils.checkMatrixCombineAndFinishAll(createAccounts(), TestApplication.MUTUAL_FRIENDS, CollectorSolution.STUDENT_FINISHER_ONLY,
                MatrixCombineFinishAllSolution.STUDENT);
        InstructorMapReduceTestUtils.checkMatrix(SohoCholeraOutbreak1854.getDeaths(), TestApplication.CHOLERA, MapperSolution.STUDENT, CollectorSolution.STUDENT_COMPLETE,
                SimpleMapAllSolution.STUDENT, SimpleAccumulateAllSolution.STUDENT, SimpleFinishAllSolution.STUDENT);
    }

    @Test
    public void checkWarmUpMapItems() throws SuspendableException {
        final Deck[] decks = createDecks(2);
        // The card mapper must pass the warm-up check on two shuffled decks.
        InstructorMapReduceTestUtils.checkWarmUpMapItems(decks, TestApplication.CARDS, new CardMapper());
        // Emits a pair for every card, which the warm-up check must reject.
        final Mapper<Deck, Suit, Integer> everyCardMapper = (final Deck deck, final BiConsumer<Suit, Integer> consumer) -> deck.forEach(card -> consumer.accept(card.getSuit(), 1));
        assertThrows(AssertionError.class, () -> InstructorMapReduceTestUtils.checkWarmUpMapItems(decks, TestApplication.CARDS, everyCardMapper));
        // Emits nothing, which the check must also reject.
        final Mapper<Deck, Suit, Integer> silentMapper = (final Deck deck, final BiConsumer<Suit, Integer> consumer) -> {
        };
        assertThrows(AssertionError.class, () -> InstructorMapReduceTestUtils.checkWarmUpMapItems(decks, TestApplication.CARDS, silentMapper));
    }

    @Test
    public void checkInstructorWordCountSolution() {
        // Runs the instructor word count on the same three text sections.
        InstructorMapReduceTestUtils.checkInstructorWordCountSolution(createTextSections());
    }
}
