/*
 * Loads the death records from a bundled CSV resource on every call and returns them as an array.
 * Each line after the header is split on commas, and its first two fields are parsed as latitude
 * and longitude.
 */
package mapreduce.apps.cholera.core;

import edu.dalremex.cse231s.IntendedForStaticAccessOnlyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The deaths of the 1854 Soho cholera outbreak, read from deaths.csv beside this class: a header,
 * then the latitude and longitude of one death a line.
 */
public final class SohoCholeraOutbreak1854 {
    private SohoCholeraOutbreak1854() {
        throw new IntendedForStaticAccessOnlyError();
    }

    public static CholeraDeath[] getDeaths() {
        try (final BufferedReader reader = new BufferedReader(
                new InputStreamReader(SohoCholeraOutbreak1854.class.getResourceAsStream("deaths.csv"), StandardCharsets.UTF_8))) {
            // Lines are kept in file order. A line with fewer than two fields, or with a field
            // that is not a number, throws. If the resource is missing, getResourceAsStream
            // returns null and the reader constructor fails.
            return reader.lines().skip(1).map((final String line) -> {
                final String[] coordinates = line.split(",");
                return new CholeraDeath(new Location(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
            }).toArray(CholeraDeath[]::new);
        } catch (final IOException ioException) {
            // The checked IOException is rethrown unchecked, so callers need no throws clause;
            // try-with-resources has already closed the reader.
            throw new UncheckedIOException(ioException);
        }
    }
}
