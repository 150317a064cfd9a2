/*
 * Builds a checked polyline from JSON points and turns, with the haversine distance from the start
 * stored at each vertex, and snaps GPS fixes onto it. match projects a fix onto every segment and
 * keeps the closest one. From that it derives remaining distance, the off-route and arrival flags,
 * and the next turn. lastProgress is the only state kept between calls, and it breaks ties between
 * equally close segments.
 */
package app.geo;

public final class Route {
        public final double[] lats;
        public final double[] lons;
        /**
         * cumulative[i] is the track length from point 0 to point i, so the first entry is 0 and
         * the last equals length.
         */
        public final double[] cumulative;
        public final double length;
        public final org.json.JSONArray turns;
        /**
         * Stays NaN until a fix with usable accuracy matches on the route; while it is NaN, ties
         * keep the earlier segment.
         */
        public double lastProgress = Double.NaN;
        public Route(org.json.JSONObject geometry) throws org.json.JSONException {
            final org.json.JSONArray points = geometry.getJSONArray("points");
            final int size = points.length();
            if (size < 2 || size > 150000) throw new IllegalArgumentException("track size");
            lats = new double[size];
            lons = new double[size];
            cumulative = new double[size];
            for (int index = 0; index < size; ++index) {
                final org.json.JSONArray point = points.getJSONArray(index);
                lats[index] = point.getDouble(0);
                lons[index] = point.getDouble(1);
                if (!Double.isFinite(lats[index]) || !Double.isFinite(lons[index])
                    || Math.abs(lats[index]) > 90 || Math.abs(lons[index]) > 180)
                    throw new IllegalArgumentException("coordinate");
                if (index > 0) cumulative[index] = cumulative[index - 1] +
                    haversine(lats[index - 1], lons[index - 1], lats[index], lons[index]);
            }
            length = cumulative[size - 1];
            if (length < 1) throw new IllegalArgumentException("empty route");
            turns = geometry.getJSONArray("turns");
            // Turns may not outnumber points, and each must be non-decreasing in metres, at most
            // length plus one metre, and left, right or uturn. Because they are sorted, match can
            // stop at the first turn ahead.
            if (turns.length() > points.length()) throw new IllegalArgumentException("turns");
            double previous = -1;
            for (int index = 0; index < turns.length(); ++index) {
                final org.json.JSONObject turn = turns.getJSONObject(index);
                final double metres = turn.getDouble("metres");
                final String direction = turn.getString("direction");
                if (!Double.isFinite(metres) || metres < previous || metres > length + 1 ||
                    !java.util.Arrays.asList("left", "right", "uturn").contains(direction))
                    throw new IllegalArgumentException("turn");
                previous = metres;
            }
        }
        public static double haversine(double lat1, double lon1, double lat2, double lon2) {
            // Mean Earth radius in metres
            final double radius = 6371008.8;
            final double deltaLat = Math.toRadians(lat2 - lat1);
            final double deltaLon = Math.toRadians(lon2 - lon1);
            final double latFactor = Math.sin(deltaLat / 2);
            final double lonFactor = Math.sin(deltaLon / 2);
            final double value = latFactor * latFactor
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * lonFactor * lonFactor;
            // Clamping to 1 keeps rounding from pushing asin out of its domain; 1° of latitude
            // gives about 111195 m, the same factor match uses.
            return radius * 2 * Math.asin(Math.min(1, Math.sqrt(value)));
        }
        public RouteMatch match(double latitude, double longitude, double accuracy)
            throws org.json.JSONException {
            final RouteMatch result = new RouteMatch();
            result.distance = Double.POSITIVE_INFINITY;
            // Offsets are in degrees relative to the fix, with longitude shrunk by cos(latitude)
            // so both axes have roughly equal metres per degree.
            final double longitudeScale = Math.cos(Math.toRadians(latitude));
            for (int index = 0; index < lats.length - 1; ++index) {
                final double ax = (lons[index] - longitude) * longitudeScale;
                final double ay = lats[index] - latitude;
                final double bx = (lons[index + 1] - longitude) * longitudeScale;
                final double by = lats[index + 1] - latitude;
                final double dx = bx - ax;
                final double dy = by - ay;
                final double denominator = dx * dx + dy * dy;
                // Closest-point parameter along a→b, clamped to [0,1], so -0.3 becomes 0, which is
                // vertex a; a zero-length segment uses a.
                final double position = denominator == 0 ? 0 : Math.max(0, Math.min(1,
                    -(ax * dx + ay * dy) / denominator));
                final double projectedX = ax + position * dx;
                final double projectedY = ay + position * dy;
                // Degrees to metres on the local equirectangular projection
                final double distance = Math.hypot(projectedX, projectedY) * 111195.0;
                final double along = cumulative[index] + position
                    * (cumulative[index + 1] - cumulative[index]);
                // A segment wins if it is more than 0.5 m closer, or within 0.5 m and its along is
                // nearer lastProgress, which favours continuity where parts of the track nearly
                // coincide.
                if (distance < result.distance - 0.5 || Math.abs(distance - result.distance) < 0.5 &&
                    Double.isFinite(lastProgress) && Math.abs(along - lastProgress)
                    < Math.abs(result.along - lastProgress)) {
                    result.distance = distance;
                    result.along = along;
                }
            }
            // offRoute uses max(50, 2 × accuracy) as its threshold, so 30 m accuracy allows 60 m.
            result.onRoute = Double.isFinite(accuracy) && accuracy >= 0 && accuracy <= 80;
            result.offRoute = result.onRoute && result.distance
                > Math.max(50.0, accuracy * 2.0);
            result.remaining = Math.max(0, length - result.along);
            result.arrived = result.onRoute && !result.offRoute && result.along > length - 100
                && haversine(latitude, longitude, lats[lats.length - 1], lons[lons.length - 1]) < 50;
            if (result.onRoute && !result.offRoute) lastProgress = result.along;
            for (int index = 0; index < turns.length(); ++index) {
                final org.json.JSONObject turn = turns.getJSONObject(index);
                // A turn up to 12 m behind the current progress is still reported, with
                // turnDistance 0.
                if (turn.getDouble("metres") >= result.along - 12) {
                    result.nextTurn = turn;
                    result.turnDistance = Math.max(0, turn.getDouble("metres") - result.along);
                    break;
                }
            }
            return result;
        }
}
