/*
 * Holds one queen per row of an n-by-n board and tests whether a new queen would be attacked.
 */
package nqueens.core;

/**
 * The column of the queen in each row of a square board.
 */
public class MutableQueenLocations {
	private final int[] columnsOfQueensInRows;

	public MutableQueenLocations(final int boardSize) {
		// A new array is all zeros, so every row starts with its queen in column 0.
		this.columnsOfQueensInRows = new int[ boardSize ];
	}

	public int getBoardSize() {
		return this.columnsOfQueensInRows.length;
	}

	public void setColumnOfQueenInRow(final int row, final int column) {
		this.columnsOfQueensInRows[ row ] = column;
	}

	/**
	 * Only the queens in rows 0 to row - 1 count; whatever the rows below hold is ignored.
	 */
	public boolean isCandidateThreatFree(final int row, final int column) {
		for (int queenRow = 0; queenRow < row; queenRow++) {
			final int queenColumn = this.columnsOfQueensInRows[ queenRow ];
			// Diagonal test: a queen at row 1, column 2 attacks row 3, column 4, because |2 - 4| =
			// 3 - 1.
			if (queenColumn == column || Math.abs(queenColumn - column) == row - queenRow) {
				return false;
			}
		}
		return true;
	}
}
