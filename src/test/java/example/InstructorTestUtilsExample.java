/*
 * A runnable walk through one job from each utils class. It counts 8-queens solutions, solves a
 * Sudoku, checks a hand-written k-mer counter against every 3-mer of a short sequence, and runs
 * the card MapReduce test on three decks. Each print after a check runs only if that check
 * returned normally.
 */
package example;

import edu.rice.hj.api.SuspendableException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kmer.core.KMerCount;
import kmer.instructor.InstructorKMerTestUtils;

import mapreduce.apps.cards.core.Card;
import mapreduce.apps.cards.core.Deck;
import mapreduce.apps.cards.core.Rank;
import mapreduce.apps.cards.core.Suit;
import mapreduce.core.CollectorSolution;
import mapreduce.core.FrameworkSolution;
import mapreduce.core.InstructorMapReduceTestUtils;
import mapreduce.core.MapperSolution;
import mapreduce.core.TestApplication;

import nqueens.core.MutableQueenLocations;
import nqueens.instructor.InstructorNQueensTestUtils;

import sudoku.instructor.InstructorSudokuTestUtils;

/**
 * Calls one job of each utils class and prints what came back.
 */
public class InstructorTestUtilsExample {
    public static void main(final String[] args) throws SuspendableException {
        // A new board has all queens in column 0, so the count starts from an empty search state.
        System.out.println("8-queens solutions: " + InstructorNQueensTestUtils.countSolutions(new MutableQueenLocations(8)));

        // 81 characters in row order, where '.' marks an empty square.
        final String givens = "..3.2.6..9..3.5..1..18.64....81.29..7.......8..67.82....26.95..8..2.3..9..5.1.3..";
        System.out.println("sudoku solution: " + InstructorSudokuTestUtils.solve(InstructorSudokuTestUtils.createPuzzle(givens), InstructorSudokuTestUtils.createFewestOptionsFirstSearch()));

        final String sequence = "ACGTTGCAACGTAGGT";
        // Counts overlapping matches by restarting one past each hit. For example, ACG occurs at
        // offsets 0 and 8, so it counts 2; AA in AAA would count 2.
        final KMerCount kMerCount = (final byte[] kMer) -> {
            final String text = new String(kMer, StandardCharsets.US_ASCII);
            int count = 0;
            for (int offset = sequence.indexOf(text); offset >= 0; offset = sequence.indexOf(text, offset + 1)) {
                count++;
            }
            return count;
        };
        InstructorKMerTestUtils.checkAllKMers(List.of(sequence.getBytes(StandardCharsets.US_ASCII)), 3, kMerCount);
        System.out.println("checkAllKMers of " + sequence + " with k = 3: passed");

        // One card for every suit and rank pair.
        final List<Card> cards = new ArrayList<>();
        for (final Suit suit : Suit.values()) {
            for (final Rank rank : Rank.values()) {
                cards.add(new Card(rank, suit));
            }
        }
        // A full deck, its first 20 cards and its last 22 cards; the sublists are views over the
        // same list.
        final Deck[] decks = { new Deck(cards), new Deck(cards.subList(0, 20)), new Deck(cards.subList(30, 52)) };
        InstructorMapReduceTestUtils.testInput(decks, TestApplication.CARDS, FrameworkSolution.STUDENT, MapperSolution.STUDENT, CollectorSolution.STUDENT_COMPLETE);
        System.out.println("testInput of 3 decks of cards with the STUDENT framework: passed");
    }
}
