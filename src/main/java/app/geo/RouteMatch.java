/*
 * Result of Route.match: distance to the track, progress, status flags and the next turn.
 */
package app.geo;

public final class RouteMatch {
    public double distance;
    public double along;
    public double remaining;
    public boolean onRoute;
    public boolean offRoute;
    public boolean arrived;
    public org.json.JSONObject nextTurn;
    public double turnDistance;
}
