/*
 * Exercises the instructor Sudoku utilities on one fixed puzzle string, where '.' marks an empty
 * square. It covers parsing and printing, option sets, that an old puzzle is unchanged after
 * createNext, the square each search picks, full solving with both searches, and how often an
 * attached app is told of new puzzles.
 */
package sudoku.instructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.rice.hj.api.SuspendableException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import sudoku.core.ImmutableSudokuPuzzle;
import sudoku.core.Square;
import sudoku.core.SquareSearchAlgorithm;
import sudoku.viz.solution.FxSudokuSolutionApp;

public class InstructorSudokuTestUtilsTest {
	/**
	 * Eighty-one characters in row-major order: digits are givens and '.' marks an empty square,
	 * which is how the solve test reads it.
	 */
	private static final String GIVENS = "..3.2.6..9..3.5..1..18.64....81.29..7.......8..67.82....26.95..8..2.3..9..5.1.3..";

	@Test
	public void createPuzzle() {
		final ImmutableSudokuPuzzle puzzle = InstructorSudokuTestUtils.createPuzzle(GIVENS);
		assertEquals(GIVENS, puzzle.toString());
		// A1 is empty; its row, column and box hold 3, 2, 6, 9, 7, 8 and 1.
		assertEquals(Set.of(4, 5), puzzle.getOptions(Square.A1));
		final ImmutableSudokuPuzzle next = puzzle.createNext(Square.A1, 4);
		assertEquals(4, next.getValue(Square.A1));
		// The first puzzle must still print as GIVENS, so createNext has to return a new puzzle
		// rather than change this one.
		assertEquals(GIVENS, puzzle.toString());
	}

	@Test
	public void searchesSelectTheirSquare() {
		final ImmutableSudokuPuzzle puzzle = InstructorSudokuTestUtils.createPuzzle(GIVENS);
		// Row-major search must pick the first empty square in reading order; indexOf('.') indexes
		// Square.values(), which the test takes to list squares in row-major order.
		assertEquals(Square.values()[ GIVENS.indexOf('.') ], InstructorSudokuTestUtils.createRowMajorSearch().selectNextUnfilledSquare(puzzle));
		final Square fewest = InstructorSudokuTestUtils.createFewestOptionsFirstSearch().selectNextUnfilledSquare(puzzle);
		assertFalse(puzzle.isAlreadyFilled(fewest));
		for (final Square square : Square.values()) {
			// Filled squares are skipped, and ties are allowed: every empty square must have at
			// least as many options as the chosen one.
			assertTrue(puzzle.isAlreadyFilled(square) || puzzle.getOptions(fewest).size() <= puzzle.getOptions(square).size());
		}
	}

	@Test
	public void solveWithEitherSearch() throws SuspendableException {
		for (final SquareSearchAlgorithm search : new SquareSearchAlgorithm[] { InstructorSudokuTestUtils.createRowMajorSearch(),
				InstructorSudokuTestUtils.createFewestOptionsFirstSearch() }) {
			final String solution = InstructorSudokuTestUtils.solve(InstructorSudokuTestUtils.createPuzzle(GIVENS), search).toString();
			for (int i = 0; i < 81; i++) {
				// Every given digit must appear unchanged in the solution.
				assertTrue(GIVENS.charAt(i) == '.' || GIVENS.charAt(i) == solution.charAt(i));
			}
			for (int unit = 0; unit < 9; unit++) {
				final Set<Character> row = new HashSet<>();
				final Set<Character> column = new HashSet<>();
				final Set<Character> box = new HashSet<>();
				for (int i = 0; i < 9; i++) {
					row.add(solution.charAt(unit * 9 + i));
					column.add(solution.charAt(i * 9 + unit));
					// Box cell offset: with unit 4 and i 5, the row is 3+1=4 and the column is
					// 3+2=5, so the offset is 4*9+5=41.
					box.add(solution.charAt((unit / 3 * 3 + i / 3) * 9 + unit % 3 * 3 + i % 3));
				}
				assertEquals(Set.of('1', '2', '3', '4', '5', '6', '7', '8', '9'), row);
				// Each set received nine characters, so equality with the nine-digit row set means
				// each digit appears exactly once.
				assertEquals(row, column);
				assertEquals(row, box);
			}
		}
	}

	@Test
	public void appIsToldOfEveryCreatedPuzzle() {
		final AtomicInteger toldCount = new AtomicInteger();
		// The anonymous subclass overrides the handler only to count calls; AtomicInteger gives
		// the inner class a counter it can change.
		final FxSudokuSolutionApp app = new FxSudokuSolutionApp() {
			@Override
			public void handleCreateNextPuzzle(final ImmutableSudokuPuzzle puzzle) {
				toldCount.incrementAndGet();
			}
		};
		final ImmutableSudokuPuzzle puzzle = InstructorSudokuTestUtils.createPuzzle(GIVENS, app);
		puzzle.createNext(Square.A1, 4).createNext(Square.A2, 5);
		// Only the two chained createNext calls are counted, so building the puzzle with the app
		// must not itself call the handler.
		assertEquals(2, toldCount.get());
	}
}
