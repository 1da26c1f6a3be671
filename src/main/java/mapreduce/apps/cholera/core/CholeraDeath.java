/*
 * Records where one death occurred; CholeraMapper assigns it to the nearest pump.
 */
package mapreduce.apps.cholera.core;

public final class CholeraDeath {
    private final Location location;

    public CholeraDeath(final Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }
}
