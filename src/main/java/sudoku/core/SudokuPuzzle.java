/*
 * The read-only view of a 9x9 puzzle, where 0 marks an empty square.
 */
package sudoku.core;

import java.util.Set;

public interface SudokuPuzzle {
	/**
	 * @return the value of the square, 0 when it is empty
	 */
	int getValue(Square square);

	Set<Integer> getOptions(Square square);

	default boolean isAlreadyFilled(final Square square) {
		return this.getValue(square) != 0;
	}

	/**
	 * @return true when no peer of the square holds value
	 */
	default boolean isCandidateValid(final Square square, final int value) {
		// A square is not its own peer, so its own current value never blocks the candidate.
		for (final Square peer : square.getPeers()) {
			if (this.getValue(peer) == value) {
				return false;
			}
		}
		return true;
	}
}
