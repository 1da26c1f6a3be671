/*
 * Immutable latitude-longitude point that measures great-circle distance on a spherical earth.
 */
package mapreduce.apps.cholera.core;

/**
 * A point on the earth, in degrees of latitude and longitude.
 */
public final class Location {
    /**
     * Mean earth radius; every distance scales linearly with it.
     */
    private static final double EARTH_RADIUS_IN_METERS = 6_371_000.0;

    private final double latitude;
    private final double longitude;

    public Location(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return the great-circle distance in meters, by the haversine formula
     */
    public double getDistanceTo(final Location other) {
        final double latitudeA = Math.toRadians(this.latitude);
        final double latitudeB = Math.toRadians(other.latitude);
        final double sinHalfLatitudeDelta = Math.sin((latitudeB - latitudeA) / 2);
        final double sinHalfLongitudeDelta = Math.sin(Math.toRadians(other.longitude - this.longitude) / 2);
        // The haversine lies in [0, 1] in exact arithmetic. asin of its square root gives half the
        // central angle, hence the factor of 2.
        final double haversine = sinHalfLatitudeDelta * sinHalfLatitudeDelta + Math.cos(latitudeA) * Math.cos(latitudeB) * sinHalfLongitudeDelta * sinHalfLongitudeDelta;
        return 2 * EARTH_RADIUS_IN_METERS * Math.asin(Math.sqrt(haversine));
    }
}
