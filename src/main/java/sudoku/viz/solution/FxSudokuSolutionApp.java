/*
 * A JavaFX window showing a solved Sudoku. The givens in the first launch argument are turned into
 * a puzzle, which is solved with a fewest-options-first search. The grid is then printed as a
 * label together with a count of puzzles created. handleCreateNextPuzzle only increments a counter
 * that start reads once the solve has run.
 */
package sudoku.viz.solution;

import edu.dalremex.cse231s.rice.habanero.Habanero;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.apache.commons.lang3.mutable.MutableObject;

import sudoku.core.ImmutableSudokuPuzzle;
import sudoku.core.Square;
import sudoku.instructor.InstructorSudokuTestUtils;

/**
 * Solves the puzzle whose givens are the first argument (81 characters, '.' for an empty square)
 * and shows the solved grid and how many puzzles the search created.
 */
public class FxSudokuSolutionApp extends Application {
	/**
	 * An atomic counter, so concurrent increments are never lost.
	 */
	private final AtomicInteger createdPuzzleCount = new AtomicInteger();

	/**
	 * Called from many tasks at once, so it only counts.
	 */
	public void handleCreateNextPuzzle(final ImmutableSudokuPuzzle puzzle) {
		this.createdPuzzleCount.incrementAndGet();
	}

	@Override
	public void start(final Stage primaryStage) {
		// The first raw launch argument must be present.
		final String givens = this.getParameters().getRaw().get(0);
		final ImmutableSudokuPuzzle puzzle = InstructorSudokuTestUtils.createPuzzle(givens, this);
		// A holder is needed because the lambda below may capture only effectively final locals.
		final MutableObject<ImmutableSudokuPuzzle> solution = new MutableObject<>();
		Habanero.launchHabaneroApp(() -> solution.setValue(
				InstructorSudokuTestUtils.solve(puzzle, InstructorSudokuTestUtils.createFewestOptionsFirstSearch())));

		final StringBuilder text = new StringBuilder();
		for (final Square square : Square.values()) {
			text.append(solution.getValue().getValue(square));
			// Column 8 is the last one, so each row of the grid ends its own line and values in a
			// row are split by spaces.
			text.append(square.getColumn() == 8 ? "\n" : " ");
		}
		text.append("\npuzzles created: ").append(this.createdPuzzleCount.get());

		final Label label = new Label(text.toString());
		label.setFont(Font.font("Monospaced", 20));
		primaryStage.setTitle("Sudoku solution");
		primaryStage.setScene(new Scene(label, 320, 320));
		primaryStage.show();
	}

	public static void main(final String[] args) {
		Application.launch(args);
	}
}
