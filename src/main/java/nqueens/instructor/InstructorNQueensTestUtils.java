/*
 * Counts N-queens solutions by depth-first backtracking. A recursive helper tries every
 * threat-free column in one row and then moves to the next row. Each full placement is tallied in
 * a one-element array that all recursive calls share.
 */
package nqueens.instructor;

import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;

import nqueens.core.MutableQueenLocations;

public class InstructorNQueensTestUtils {
	private InstructorNQueensTestUtils() {
		throw new IntendedForStaticAccessOnlyError();
	}

	/**
	 * A queen placed in the last row completes a board; for example, with boardSize 4 a board is
	 * finished at row 3.
	 */
	private static void placeQueenInRow(final int[] at_count, final MutableQueenLocations queenLocations, final int row) {
		final int boardSize = queenLocations.getBoardSize();
		for (int column = 0; column < boardSize; column++) {
			if (queenLocations.isCandidateThreatFree(row, column)) {
				queenLocations.setColumnOfQueenInRow(row, column);
				if (row == (boardSize - 1)) {
					at_count[ 0 ]++;
				} else {
					placeQueenInRow(at_count, queenLocations, row + 1);
				}
			}
		}
	}

	public static int countSolutions(final MutableQueenLocations queenLocations) {
		java.lang.System.err.println("TODO: check stack trace InstructorNQueensTestUtils");

		final int[] at_count = new int[ 1 ];
		placeQueenInRow(at_count, queenLocations, 0 /* row */);
		return at_count[ 0 ];
	}

}
