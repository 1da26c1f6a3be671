/*
 * A puzzle that is never changed in place: each fill yields a new puzzle.
 */
package sudoku.core;

public interface ImmutableSudokuPuzzle extends SudokuPuzzle {
	/**
	 * @return a new puzzle with value in square; this one is left unchanged
	 */
	ImmutableSudokuPuzzle createNext(Square square, int value);
}
