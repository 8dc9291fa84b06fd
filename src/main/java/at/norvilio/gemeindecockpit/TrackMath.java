/*
 * Filters GPS track points with plain arithmetic. It computes great-circle distance in metres,
 * checks that a single fix is plausible, and checks that the step from the last kept point is long
 * enough and not too fast.
 */
package at.norvilio.gemeindecockpit;

public final class TrackMath {
    public static final double MAX_ACCURACY = 30.0;
    public static final double MAX_SPEED = 45.0;
    public static final double MIN_DISTANCE = 5.0;
    public static final int MAX_POINTS = 60000;

    // Haversine distance in metres.
    public static double distance(double fromLat, double fromLng, double toLat, double toLng) {
        double latDistance = Math.toRadians(toLat - fromLat);
        double lngDistance = Math.toRadians(toLng - fromLng);
        double haversine = Math.pow(Math.sin(latDistance / 2), 2)
                + Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(toLat))
                * Math.pow(Math.sin(lngDistance / 2), 2);
        // Math.max(0, …) keeps rounding from passing a slightly negative value to sqrt for nearly
        // opposite points.
        return 2 * 6371000 * Math.atan2(Math.sqrt(haversine), Math.sqrt(Math.max(0, 1 - haversine)));
    }

    /**
     * Accepts only finite values in coordinate range and accuracy from 0 to 30. Speed has an upper
     * bound only. The timestamp must be at most 30 s old and at most 5 s ahead; with now = 100000,
     * only 70000 to 105000 passes.
     */
    public static boolean valid(double lat, double lng, double accuracy, double speed, long timestamp, long now) {
        return Double.isFinite(lat) && Double.isFinite(lng) && Math.abs(lat) <= 90
                && Math.abs(lng) <= 180 && Double.isFinite(accuracy) && accuracy >= 0
                && accuracy <= MAX_ACCURACY && Double.isFinite(speed) && speed <= MAX_SPEED
                && timestamp > 0 && timestamp <= now + 5000 && timestamp >= now - 30000;
    }

    /**
     * elapsed is in milliseconds, and elapsed > 0 rules out dividing by zero. With a 45 limit, 50
     * m in 2000 ms gives 25 and passes, while 100 m gives 50 and fails.
     */
    public static boolean acceptStep(double distance, long elapsed, double minimumDistance, double maximumSpeed) {
        return elapsed > 0 && distance >= minimumDistance && distance / (elapsed / 1000.0) <= maximumSpeed;
    }
}
