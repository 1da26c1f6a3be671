/*
 * Names the 81 Sudoku squares and precomputes each one's peers when the enum is loaded.
 */
package sudoku.core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The 81 squares in row-major order: rows A to I, columns 1 to 9.
 */
public enum Square {
	A1, A2, A3, A4, A5, A6, A7, A8, A9,
	B1, B2, B3, B4, B5, B6, B7, B8, B9,
	C1, C2, C3, C4, C5, C6, C7, C8, C9,
	D1, D2, D3, D4, D5, D6, D7, D8, D9,
	E1, E2, E3, E4, E5, E6, E7, E8, E9,
	F1, F2, F3, F4, F5, F6, F7, F8, F9,
	G1, G2, G3, G4, G5, G6, G7, G8, G9,
	H1, H2, H3, H4, H5, H6, H7, H8, H9,
	I1, I2, I3, I4, I5, I6, I7, I8, I9;

	/**
	 * Set once in the static block and never reassigned afterwards.
	 */
	private Set<Square> peers;

	static {
		// The static block runs after every constant exists, so values() is complete here.
		for (final Square square : Square.values()) {
			final Set<Square> peers = EnumSet.noneOf(Square.class);
			for (final Square other : Square.values()) {
				// Boxes come from dividing row and column by 3. E5 is row 4, column 4, so it lies
				// in box (1, 1).
				final boolean isSameBox = square.getRow() / 3 == other.getRow() / 3 && square.getColumn() / 3 == other.getColumn() / 3;
				// The count is 8 in the row, 8 in the column and 4 more in the box, which makes
				// 20.
				if (other != square && (other.getRow() == square.getRow() || other.getColumn() == square.getColumn() || isSameBox)) {
					peers.add(other);
				}
			}
			square.peers = Collections.unmodifiableSet(peers);
		}
	}

	public int getRow() {
		// E5 has ordinal 40, so its row is 40 / 9 = 4 and its column is 40 % 9 = 4.
		return this.ordinal() / 9;
	}

	public int getColumn() {
		return this.ordinal() % 9;
	}

	/**
	 * The 20 other squares in this square's row, column and 3x3 box.
	 */
	public Set<Square> getPeers() {
		return this.peers;
	}
}
