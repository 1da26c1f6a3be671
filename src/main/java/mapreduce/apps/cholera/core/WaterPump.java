/*
 * A fixed set of pumps, each with a display name and a Location built once from its coordinates.
 * toString gives the display name, which the visualization prints.
 */
package mapreduce.apps.cholera.core;

/**
 * The water pumps of the 1854 Soho cholera outbreak.
 */
public enum WaterPump {
    /**
     * Declaration order matters: values() follows it, and CholeraMapper keeps the first of pumps
     * that are equally near.
     */
    BROAD_STREET("Broad St.", 51.513341, -0.136668),
    CROWN_CHAPEL("Crown Chapel", 51.513876, -0.139586),
    GREAT_MARLBOROUGH("Gt Marlborough", 51.514906, -0.139671),
    DEAN_STREET("Dean St.", 51.512354, -0.13163),
    SOUTH_SOHO("So Soho", 51.512139, -0.133594),
    BRIDDLE_STREET("Briddle St.", 51.511542, -0.135919),
    COVENTRY_STREET("Coventry St.", 51.510019, -0.133962),
    WARWICK("Warwick", 51.511295, -0.138199);

    private final String pumpName;
    private final Location location;

    private WaterPump(final String pumpName, final double latitude, final double longitude) {
        this.pumpName = pumpName;
        this.location = new Location(latitude, longitude);
    }

    public Location getLocation() {
        return this.location;
    }

    @Override
    public String toString() {
        return this.pumpName;
    }
}
