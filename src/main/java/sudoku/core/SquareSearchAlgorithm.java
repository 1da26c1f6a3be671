/*
 * Chooses the order in which a search fills squares.
 */
package sudoku.core;

public interface SquareSearchAlgorithm {
	/**
	 * @return the next square to fill, null when every square is filled
	 */
	Square selectNextUnfilledSquare(SudokuPuzzle puzzle);
}
