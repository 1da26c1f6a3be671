/*
 * Checks that counting queen placements on an empty 8-by-8 board through the instructor utilities
 * gives the known total of 92.
 */
package nqueens.instructor;

import static org.junit.Assert.assertEquals;

import nqueens.core.MutableQueenLocations;

import org.junit.Test;

public class InstructorNQueensTestUtilsTest {
	@Test
	public void eightQueensHave92Solutions() {
		assertEquals(92, InstructorNQueensTestUtils.countSolutions(new MutableQueenLocations(8)));
	}
}
