/*
 * Queues location requests as GpsLocationListener objects, starting each at once when fine or
 * coarse location is granted and otherwise asking for both permissions only on the first such
 * request. At most four requests may be pending. notifyPaused finishes every pending listener with
 * a paused message unless a permission request has already been made.
 */
package app.geo;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.MainActivity;

public final class LocationTracker {
    public final MainActivity activity;
    public final java.util.HashSet<GpsLocationListener> pending = new java.util.HashSet<>();
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final android.location.LocationManager locationManager;
    public boolean permissionRequested = false;
    public LocationTracker(MainActivity activity) {
        this.activity = activity;
        this.locationManager = (android.location.LocationManager)
            activity.getSystemService(android.content.Context.LOCATION_SERVICE);
    }
    public boolean hasLocationPermission() {
        return activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    /**
     * The timeout is clamped to 1000–60000 ms and the maximum age to 0–120000 ms, so a 500 ms
     * timeout becomes 1000 and a -5 age becomes 0.
     */
    public void requestUpdates(int timeoutMs, int maxAgeMs, ResultCallback callback) {
        if (pending.size() >= 4) {
            callback.onResult(null, activity.getString(R.string.location_busy), 2);
            return;
        }
        GpsLocationListener listener = new GpsLocationListener(
            this,
            Math.min(60000, Math.max(1000, timeoutMs)),
            Math.min(120000, Math.max(0, maxAgeMs)),
            callback
        );
        pending.add(listener);
        // Without permission the listener stays in pending, unstarted, and the answer comes back
        // under request code 301.
        if (hasLocationPermission()) listener.start();
        else if (!permissionRequested) {
            permissionRequested = true;
            activity.requestPermissions(new String[] {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            }, 301);
        }
    }
    public void notifyPaused() {
        if (permissionRequested) return;
        // Copying first means the loop is unaffected if finish changes pending.
        java.util.ArrayList<GpsLocationListener> snapshot = new java.util.ArrayList<GpsLocationListener>(pending);
        for (GpsLocationListener listener : snapshot)
            listener.finish(null, activity.getString(R.string.location_paused), 2);
    }
}
