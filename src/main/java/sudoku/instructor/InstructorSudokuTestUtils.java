/*
 * Supplies sudoku helpers: two square-picking strategies, a parallel backtracking solver and a
 * puzzle type parsed from a string. The solver asks a strategy for an unfilled square and spawns
 * one async task per valid option, each on a fresh copy of the puzzle. Exploring stops once any
 * task records a completed grid in a shared holder. The enclosing finish waits for every spawned
 * task before the holder is read. Puzzles built here report each derived puzzle to an optional
 * viewer.
 */
package sudoku.instructor;

import edu.rice.hj.api.SuspendableException;
import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;
import edu.dalremex.cse231s.rice.habanero.Habanero;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.mutable.MutableObject;

import sudoku.core.ImmutableSudokuPuzzle;
import sudoku.core.Square;
import sudoku.core.SquareSearchAlgorithm;
import sudoku.core.SudokuPuzzle;
import sudoku.viz.solution.FxSudokuSolutionApp;

public class InstructorSudokuTestUtils {
	private InstructorSudokuTestUtils() {
		throw new IntendedForStaticAccessOnlyError();
	}

	public static SquareSearchAlgorithm createRowMajorSearch() {
		java.lang.System.err.println("TODO: check stack trace InstructorSudokuTestUtils");

		final SquareSearchAlgorithm squareSearchAlgorithm = new SquareSearchAlgorithm() {
			@Override
			public Square selectNextUnfilledSquare(final SudokuPuzzle puzzle) {
				// Scans squares in Square.values() order and returns the first unfilled one, or
				// null when the grid is full.
				for (final Square currentSquare : Square.values()) {
					if (!puzzle.isAlreadyFilled(currentSquare)) {
						return currentSquare;
					}
				}
				return null;
			}
		};
		return squareSearchAlgorithm;
	}

	public static SquareSearchAlgorithm createFewestOptionsFirstSearch() {
		java.lang.System.err.println("TODO: check stack trace InstructorSudokuTestUtils");

		final SquareSearchAlgorithm squareSearchAlgorithm = new SquareSearchAlgorithm() {
			@Override
			public Square selectNextUnfilledSquare(final SudokuPuzzle puzzle) {
				Square minOptionSquare = null;
				int minOptionCount = Integer.MAX_VALUE;
				for (final Square currentSquare : Square.values()) {
					if (!puzzle.isAlreadyFilled(currentSquare)) {
						final Set<Integer> options = puzzle.getOptions(currentSquare);
						final int optionCount = options.size();
						// Strict less-than keeps the earliest square on ties. A square with zero
						// options cannot be filled, so it is returned at once and that branch dies
						// quickly.
						if (optionCount < minOptionCount) {
							minOptionCount = optionCount;
							minOptionSquare = currentSquare;
							if (minOptionCount == 0) {
								return minOptionSquare;
							}
						}
					}
				}
				// Null here means no square is unfilled.
				return minOptionSquare;
			}
		};
		return squareSearchAlgorithm;
	}

	private static void solveKernel(final MutableObject<ImmutableSudokuPuzzle> solution,
			final ImmutableSudokuPuzzle puzzle, final SquareSearchAlgorithm squareSearchAlgorithm) {
		// Once any branch has stored a solution, later tasks return without searching further.
		if (solution.getValue() == null) {
			final Square square = squareSearchAlgorithm.selectNextUnfilledSquare(puzzle);
			// A null square means every square is filled, so this puzzle is recorded as the
			// solution.
			if (square != null) {
				final Set<Integer> options = puzzle.getOptions(square);
				for (final Integer boxedOption : options) {
					final int option = boxedOption.intValue();
					if (puzzle.isCandidateValid(square, option)) {
						final ImmutableSudokuPuzzle nextPuzzle = puzzle.createNext(square, option);
						// Each option runs in its own async task on its own copy, so branches
						// share only the solution holder.
						Habanero.async(() -> solveKernel(solution, nextPuzzle, squareSearchAlgorithm));
					}
				}
			} else {
				solution.setValue(puzzle);
			}
		}
	}

	public static ImmutableSudokuPuzzle solve(final ImmutableSudokuPuzzle puzzle,
			final SquareSearchAlgorithm squareSearchAlgorithm) throws SuspendableException {
		java.lang.System.err.println("TODO: check stack trace InstructorSudokuTestUtils");

		final MutableObject<ImmutableSudokuPuzzle> solution = new MutableObject<>(null);
		// finish returns only after all tasks spawned by solveKernel, directly or nested, have
		// completed.
		Habanero.finish(() -> {
			solveKernel(solution, puzzle, squareSearchAlgorithm);
		});
		return solution.getValue();
	}

	public static ImmutableSudokuPuzzle createPuzzle(final String givens) {
		java.lang.System.err.println("TODO: check stack trace InstructorSudokuTestUtils");

		return createPuzzle(givens, null);
	}

	private static final List<Integer> ALL_OPTIONS = Collections
			.unmodifiableList(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9));

	public static ImmutableSudokuPuzzle createPuzzle(final String givens, final FxSudokuSolutionApp app) {
		java.lang.System.err.println("TODO: check stack trace InstructorSudokuTestUtils");

		final class InstructorImmutableSudokuPuzzle implements ImmutableSudokuPuzzle {
			private final int[] values;

			public InstructorImmutableSudokuPuzzle(final String givens) {
				this.values = new int[ 81 ];
				int index = 0;
				// Each '.' becomes 0 (empty) and each digit becomes its value, in row-major order.
				// More than 81 characters overflows the array; fewer leave the remaining squares
				// empty.
				for (final char c : givens.toCharArray()) {
					final int value;
					if (c == '.') {
						value = 0;
					} else {
						value = c - '0';
					}
					this.values[ index ] = value;
					index++;
				}
			}

			private InstructorImmutableSudokuPuzzle(final InstructorImmutableSudokuPuzzle other, final Square square,
					final int value) {
				// The parent's array is cloned so the parent stays unchanged; for example, row 2,
				// column 4 writes index 2*9+4 = 22.
				this.values = other.values.clone();
				final int row = square.getRow();
				final int column = square.getColumn();
				this.values[ row * 9 + column ] = value;
			}

			@Override
			public ImmutableSudokuPuzzle createNext(final Square square, final int value) {
				final ImmutableSudokuPuzzle result = new InstructorImmutableSudokuPuzzle(this, square, value);
				if (app != null) {
					app.handleCreateNextPuzzle(result);
				}
				return result;
			}

			@Override
			public SortedSet<Integer> getOptions(final Square square) {
				final TreeSet<Integer> options = new TreeSet<>();

				final int value = this.getValue(square);
				if (value == 0) {
					// An empty square starts from 1 to 9 and drops each value held by a peer;
					// removing a peer's 0 does nothing. A filled square's only option is its own
					// value.
					options.addAll(ALL_OPTIONS);

					for (final Square peer : square.getPeers()) {
						options.remove(this.getValue(peer));
					}
				} else {
					options.add(value);
				}

				return options;
			}

			public int getValue(final Square square) {
				final int row = square.getRow();
				final int column = square.getColumn();
				return this.values[ row * 9 + column ];
			}

			@Override
			public String toString() {
				final StringBuilder sb = new StringBuilder();
				// Writes the same 81-character form the constructor reads, with '.' for empty
				// squares.
				for (final int value : this.values) {
					if (value != 0) {
						sb.append(value);
					} else {
						sb.append('.');
					}
				}
				return sb.toString();
			}
		}
		return new InstructorImmutableSudokuPuzzle(givens);
	}

}
