/*
 * JavaFX window that shows the project's cholera map-reduce counts beside the reference counts,
 * one row per pump.
 */
package mapreduce.apps.cholera.viz;

import java.util.Map;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import mapreduce.apps.cholera.core.WaterPump;
import mapreduce.core.InstructorMapReduceTestUtils;

/**
 * Shows, for each pump, how many deaths lie closest to it, by the project's mapper and by the
 * reference mapper.
 */
public class CholeraOutbreakVisualizationApp extends Application {
    @Override
    public void start(final Stage primaryStage) {
        final Map<WaterPump, Integer> studentCounts = InstructorMapReduceTestUtils.mapReduceCholeraStudent(this, primaryStage);
        final Map<WaterPump, Integer> instructorCounts = InstructorMapReduceTestUtils.mapReduceCholeraInstructor(this, primaryStage);

        // The fixed-width columns line up only in a monospaced font, which is why that font is set
        // below.
        final StringBuilder text = new StringBuilder(String.format("%-16s%8s%12s%n", "pump", "mapper", "reference"));
        for (final WaterPump pump : WaterPump.values()) {
            // A pump that is absent from a result map shows 0. That is what a pump nearest to no
            // death gets, because it is never emitted as a key.
            text.append(String.format("%-16s%8d%12d%n", pump, studentCounts.getOrDefault(pump, 0), instructorCounts.getOrDefault(pump, 0)));
        }

        final Label label = new Label(text.toString());
        label.setFont(Font.font("Monospaced", 16));
        primaryStage.setTitle("Soho cholera outbreak, 1854: deaths by closest pump");
        primaryStage.setScene(new Scene(label, 480, 260));
        primaryStage.show();
    }

    public static void main(final String[] args) {
        // Starts the JavaFX runtime, which constructs this class and calls start on the
        // application thread.
        Application.launch(args);
    }
}
