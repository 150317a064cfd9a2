/*
 * Runs an Android service that keeps the app in the foreground for two separate tasks:
 * turn-by-turn guidance along a saved track, and watching a server-side calculation job. Intents
 * built by startAction drive onStartCommand. That method loads the track written by saveRoute,
 * resets the tracking state and registers for location fixes. Each fix then passes through
 * onLocationChanged into the route matcher, which produces a status line and, close to a turn, a
 * one-time alert. Job fields are volatile because a task on the single-thread scheduler runs
 * alongside the main thread. updateServiceState is the common exit: it refreshes the ongoing
 * notification while either task is active, and otherwise removes it and stops the service.
 */
package com.fenvafen.biketourplanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.geo.DeferredTask;
import app.geo.DelayedStartTask;
import app.geo.Route;
import app.geo.RouteMatch;
import app.support.AppHelper;

public class BackgroundTravelService extends Service implements LocationListener {
    /**
     * Three notification ids are used: the ongoing foreground notice, turn and arrival alerts
     * (7403), and job results (7402, used in finishJob).
     */
    private static final int FOREGROUND_ID = 7401;
    private static final int ROUTE_NOTIFICATION_ID = 7403;
    /**
     * Seconds between the end of one scheduled run and the start of the next, after a 1-second
     * initial delay.
     */
    private static final long POLL_SECONDS = 15;
    /**
     * Minimum interval between location updates, requested with a minimum distance of 0.
     */
    private static final long LOCATION_MS = 2000;
    /**
     * Static and volatile so code outside this service can read it. It is cleared by
     * stopNavigation and onDestroy.
     */
    public static volatile boolean navigationActive;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public LocationManager locationManager;
    public Route routeTracker;
    /**
     * Holds the keys of turns already announced, so each turn alerts at most once per navigation
     * session. It is cleared whenever navigation starts or stops.
     */
    public final HashSet announcedTurns = new HashSet<>();
    /**
     * elapsedRealtime of the last accepted fix; 0 means no fix has been accepted since navigation
     * started.
     */
    public long lastFixMillis;
    public String navStatus = "";
    public String jobStatus = "";
    /**
     * An empty jobId means no job is being watched. Both updateServiceState and buildNotification
     * rely on this.
     */
    public volatile String jobId = "";
    public volatile String jobKind = "route";
    public volatile long jobStartMillis;
    public volatile long jobPollMillis;
    /**
     * Guards startLocationUpdates so the listener is not registered twice.
     */
    public boolean locationListening;
    /**
     * Set first in onDestroy so that late callbacks cannot bring the foreground notification back.
     */
    public volatile boolean destroyed;
    public final DelayedStartTask delayedStartTask = new DelayedStartTask(this);

    @Override public final IBinder onBind(Intent intent) { return null; }
    @Override public final void onCreate() {
        super.onCreate();
        locationManager = getSystemService(LocationManager.class);
        AppHelper.createNotificationChannels(this);
        scheduler.scheduleWithFixedDelay(new DeferredTask(2, this), 1, POLL_SECONDS, TimeUnit.SECONDS);
        // Runs after 10 seconds. It is cancelled by removeCallbacksAndMessages if the service is
        // destroyed first.
        mainHandler.postDelayed(delayedStartTask, 10000L);
    }
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to perform, so the service stops instead of sitting
        // idle.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        try {
            // UPDATE_NAV only refreshes a session that is already running. Without one, it just
            // settles the foreground state.
            if ("btp.UPDATE_NAV".equals(action) && !navigationActive) { updateServiceState(); return START_NOT_STICKY; }
            if ("btp.START_NAV".equals(action) || "btp.UPDATE_NAV".equals(action)) {
                // Both the user's navigation preference (default on) and the system notification
                // permission must allow alerts. Throwing here sends control to the catch, which
                // ends navigation and posts a reopen notice.
                if (!getSharedPreferences("notifications", MODE_PRIVATE).getBoolean("navigation", true)
                        || !AppHelper.canPostNotifications(this)) throw new SecurityException("notifications disabled");
                JSONObject route;
                try (FileInputStream input = new FileInputStream(routeFile(this))) {
                    // The 12,000,000-byte cap matches the limit enforced by saveRoute.
                    route = new JSONObject(readLimitedString(input, 12_000_000));
                }
                // The new Route replaces any earlier one. Clearing announcedTurns lets the turns
                // of the new track alert again.
                routeTracker = new Route(route); announcedTurns.clear(); navigationActive = true;
                lastFixMillis = 0; navStatus = AppHelper.isItalian(this) ? "Cerco la posizione GPS…" : "Waiting for GPS…";
                // The foreground notification is posted before location registration; a service
                // started with startForegroundService must call startForeground promptly.
                updateForeground(); startLocationUpdates();
            } else if ("btp.WATCH_JOB".equals(action)) {
                String nextId = intent.getStringExtra("jobId"), nextKind = intent.getStringExtra("kind");
                if (!isValidJob(nextId, nextKind)
                        || !getSharedPreferences("notifications", MODE_PRIVATE).getBoolean("calculations", true)
                        || !AppHelper.canPostNotifications(this)) throw new IllegalArgumentException("job");
                // Sending the same job id again keeps its start time and poll count. Only a
                // different id resets them.
                if (!nextId.equals(jobId)) {
                    jobId = nextId; jobKind = nextKind; jobStartMillis = SystemClock.elapsedRealtime(); jobPollMillis = 0;
                    jobStatus = AppHelper.isItalian(this) ? "Calcolo del percorso in corso" : "Calculating your route";
                }
                updateForeground();
            } else if ("btp.STOP_NAV".equals(action)) { stopNavigation(); updateServiceState(); }
            else if ("btp.STOP_JOB".equals(action)) { jobId = ""; jobStatus = ""; updateServiceState(); }
        } catch (Exception error) {
            // If navigation was not running, a failed update only settles state and posts no
            // reopen notice.
            if ("btp.UPDATE_NAV".equals(action) && !navigationActive) { updateServiceState(); return START_NOT_STICKY; }
            // A failed start or update ends navigation and tells the user to reopen it. Any other
            // failing action drops the watched job.
            if ("btp.START_NAV".equals(action) || "btp.UPDATE_NAV".equals(action)) {
                stopNavigation(); AppHelper.notifySafely(this, ROUTE_NOTIFICATION_ID, AppHelper.buildNotification(this, "travel_turns", AppHelper.isItalian(this) ? "Navigazione da riaprire" : "Reopen navigation", AppHelper.isItalian(this) ? "Controlla posizione e notifiche nell’app." : "Check location and notifications in the app.").build());
            } else jobId = "";
            // A start sent with startForegroundService must reach the foreground once before the
            // service stops.
            if ("btp.START_NAV".equals(action) || "btp.WATCH_JOB".equals(action)) updateForeground();
            updateServiceState();
        }
        return START_NOT_STICKY;
    }
    @Override public final void onDestroy() {
        destroyed = true;
        jobId = "";
        navigationActive = false;
        // Removes delayedStartTask and any other pending main-thread callbacks.
        mainHandler.removeCallbacksAndMessages(null);
        scheduler.shutdownNow();
        try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
        super.onDestroy();
    }
    @Override public final void onLocationChanged(Location location) {
        if (!navigationActive || routeTracker == null) return;
        try {
            // Age of the fix measured on the elapsed-realtime clock. A fix 25,000,000,000 ns (25
            // s) old is ignored, as is one stamped in the future or one without an accuracy value.
            long ageNanos = android.os.SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            if (ageNanos < 0 || ageNanos > 20_000_000_000L || !location.hasAccuracy()) return;
            lastFixMillis = android.os.SystemClock.elapsedRealtime();
            RouteMatch match = routeTracker.match(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            // While the position is unreliable or off the track, any visible turn or arrival alert
            // is withdrawn.
            if (!match.onRoute || match.offRoute) getSystemService(NotificationManager.class).cancel(ROUTE_NOTIFICATION_ID);
            String status;
            if (!match.onRoute) status = AppHelper.isItalian(this) ? "Posizione imprecisa: controlla la mappa" : "Location is imprecise: check the map";
            else if (match.offRoute) status = AppHelper.isItalian(this) ? "Sei fuori traccia: controlla la mappa" : "Off route: check the map";
            else if (match.arrived) {
                stopNavigation();
                String title = AppHelper.isItalian(this) ? "Arrivo raggiunto" : "Destination reached";
                if (!MainActivity.appInForeground) AppHelper.notifySafely(this, ROUTE_NOTIFICATION_ID, AppHelper.buildNotification(this, "travel_turns", title, AppHelper.isItalian(this) ? "Hai raggiunto il termine della traccia." : "You reached the end of the track.").build());
                updateServiceState(); return;
            } else if (match.nextTurn != null) {
                // Rounds to the nearest 10 m; for example, 137 m gives 13.7, which rounds to 14,
                // so 140 m is shown.
                long meters = Math.round(match.turnDistance / 10.0) * 10L;
                status = (AppHelper.isItalian(this) ? "Tra " : "In ") + meters + " m, "
                        + directionPhrase(match.nextTurn.getString("direction"));
                double speedMps = location.hasSpeed() ? Math.max(0, location.getSpeed()) : 2.0;
                // Alert distance is about 4 seconds of travel, clamped to 25–80 m. At 10 m/s that
                // is 40 m, and at 25 m/s it is 80 m. With no speed reported, 2 m/s gives 8 m,
                // which is raised to 25 m.
                double triggerDistance = Math.min(80, Math.max(25, speedMps * 4));
                // The turn's metres value serves as its identity in announcedTurns.
                String turnKey = String.valueOf(match.nextTurn.getDouble("metres"));
                // add runs last, so a turn is only marked as announced when an alert is actually
                // posted. This happens when the turn is in range and the app is in the background.
                if (match.turnDistance <= triggerDistance && !MainActivity.appInForeground && announcedTurns.add(turnKey)) {
                    AppHelper.notifySafely(this, ROUTE_NOTIFICATION_ID, AppHelper.buildNotification(this, "travel_turns", status, AppHelper.isItalian(this) ? "Indicazione dalla traccia: controlla la segnaletica e le condizioni reali." : "Track-based instruction: check signs and actual conditions.").setTimeoutAfter(20000).build());
                }
            } else status = (AppHelper.isItalian(this) ? "Prosegui sulla traccia · " : "Continue on the track · ") + Math.round(match.remaining / 100.0) * 100L + (AppHelper.isItalian(this) ? " m rimanenti" : " m remaining");
            // The notification is refreshed only when the text changes, not on every 2-second fix.
            if (!status.equals(navStatus)) { navStatus = status; updateServiceState(); }
        } catch (Exception error) { navStatus = AppHelper.isItalian(this) ? "Controlla la traccia nell’app" : "Check the track in the app"; updateServiceState(); }
    }
    @Override public final void onProviderEnabled(String provider) { }
    /**
     * Navigation stays active, so fixes resume if another registered provider keeps delivering
     * them.
     */
    @Override public final void onProviderDisabled(String provider) { navStatus = AppHelper.isItalian(this) ? "Posizione disattivata: riattivala per navigare" : "Location disabled: enable it to navigate"; updateServiceState(); }
    @Override public final void onStatusChanged(String provider, int status, Bundle extras) { }
    /**
     * The system calls this when a time-limited foreground service type runs out of time. A
     * watched job is reported as paused, so the user gets a resume notice, and the service then
     * shuts down.
     */
    @Override public final void onTimeout(int startId, int fgsType) {
        if (!jobId.isEmpty()) finishJob(jobId, "paused");
        stopNavigation(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    public static boolean isValidJob(String id, String kind) {
        // Accepts only the lowercase hyphenated 8-4-4-4-12 hex form, so an uppercase id is
        // rejected. A null kind is also rejected, because the list does not contain it.
        return id != null && id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                && Arrays.asList("route", "loop").contains(kind);
    }
    private String directionPhrase(String direction) {
        if (direction.equals("left")) return AppHelper.isItalian(this) ? "gira a sinistra" : "turn left";
        if (direction.equals("right")) return AppHelper.isItalian(this) ? "gira a destra" : "turn right";
        // Any direction other than left or right is worded as a U-turn.
        return AppHelper.isItalian(this) ? "inverti la direzione" : "make a U-turn";
    }
    public final void startLocationUpdates() {
        if (locationListening) return;
        boolean listening = false;
        // Registers the same listener on the main looper with every enabled provider, so both GPS
        // and network fixes can arrive.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, LOCATION_MS, 0, this, Looper.getMainLooper());
                    listening = true;
                }
            } catch (SecurityException | IllegalArgumentException ignored) { }
        }
        // Stays false if no provider could be registered, so the next call tries again.
        locationListening = listening;
        if (!listening) navStatus = AppHelper.isItalian(this) ? "Attiva la posizione del telefono" : "Enable phone location";
        updateServiceState();
    }
    public final void updateForeground() {
        if (Build.VERSION.SDK_INT >= 29) {
            // Foreground types follow the active tasks: location while navigating, data sync while
            // a job is watched, and both together when both are active. With neither, as for a
            // failed start, data sync is used because it needs no runtime permission.
            int types = (navigationActive ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0)
                    | (!jobId.isEmpty() ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
            startForeground(FOREGROUND_ID, buildNotification(), types == 0 ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : types);
        } else startForeground(FOREGROUND_ID, buildNotification());
    }
    public final Notification buildNotification() {
        // The navigation status takes precedence over the job status when both tasks run.
        String text = navigationActive ? navStatus : jobStatus;
        Notification.Builder builder = AppHelper.buildNotification(this, "travel_navigation", "Bike Tour Planner", text)
                .setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true)
                .setCategory(navigationActive && Build.VERSION.SDK_INT >= 28 ? Notification.CATEGORY_NAVIGATION : Notification.CATEGORY_PROGRESS);
        // Request codes 11 and 12 differ so that the stop-navigation and stop-alerts
        // PendingIntents do not replace each other.
        if (navigationActive) builder.addAction(new Notification.Action.Builder(null, AppHelper.isItalian(this) ? "Termina navigazione" : "Stop navigation", PendingIntent.getService(this, 11, new Intent(this, BackgroundTravelService.class).setAction("btp.STOP_NAV"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        if (!jobId.isEmpty()) builder.addAction(new Notification.Action.Builder(null, AppHelper.isItalian(this) ? "Nascondi avvisi calcolo" : "Stop calculation alerts", PendingIntent.getService(this, 12, new Intent(this, BackgroundTravelService.class).setAction("btp.STOP_JOB"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        return builder.build();
    }
    public final void updateServiceState() {
        if (destroyed) return;
        // While either task is active the notification is refreshed. Otherwise the notice is
        // removed and the service stops.
        if (navigationActive || !jobId.isEmpty()) updateForeground();
        else { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    }
    public final void finishJob(String id, String status) {
        // A result for any id other than the currently watched one is ignored.
        if (!id.equals(jobId)) return;
        jobId = ""; jobStatus = "";
        // No result notice is posted while the app is visible or when the job was cancelled.
        if (!MainActivity.appInForeground && !status.equals("cancelled")) {
            // done, complete and alternative count as finished. partial and unrouted get their own
            // wording. Anything else, such as paused from onTimeout, asks the user to resume.
            boolean completed = status.equals("done") || status.equals("complete") || status.equals("alternative"), partial = status.equals("partial"), unrouted = status.equals("unrouted");
            String title = partial ? (AppHelper.isItalian(this) ? "Parti del viaggio pronte" : "Trip sections ready")
                : unrouted ? (AppHelper.isItalian(this) ? "Bozza da completare" : "Draft needs review")
                : (completed ? (jobKind.equals("loop") ? (AppHelper.isItalian(this) ? "Le proposte sono pronte" : "Your route options are ready") : (AppHelper.isItalian(this) ? "La traccia è pronta" : "Your track is ready")) : (AppHelper.isItalian(this) ? "Calcolo da riprendere" : "Resume your calculation"));
            String body = partial ? (AppHelper.isItalian(this) ? "Apri il planner: alcuni collegamenti restano da organizzare." : "Open the planner: some connections still need arranging.")
                : unrouted ? (AppHelper.isItalian(this) ? "Punti conservati. Apri il planner per modificare il viaggio." : "Waypoints retained. Open the planner to edit your trip.")
                : (completed ? (AppHelper.isItalian(this) ? "Apri il planner per vedere il risultato." : "Open the planner to see the result.") : (AppHelper.isItalian(this) ? "Riapri il planner per controllare lo stato e riprendere." : "Reopen the planner to check progress and resume."));
            AppHelper.notifySafely(this, 7402, AppHelper.buildNotification(this, "travel_calculations", title, body).build());
        }
        updateServiceState();
    }
    public final JSONObject fetchJob(String id, String kind, boolean advance) throws IOException, JSONException {
        // The advance call exists only for route jobs; loop jobs can only be read.
        if (!isValidJob(id, kind) || (advance && !kind.equals("route"))) throw new IllegalArgumentException("job");
        String cookie = CookieManager.getInstance().getCookie("https://maps-app.example");
        // A missing session is reported with the same exception type as an unavailable job, so
        // callers can handle both alike.
        if (cookie == null || cookie.isEmpty()) throw new FileNotFoundException("session unavailable");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://maps-app.example/api/" + kind + "-jobs/" + id + (advance ? "/advance?background=true" : "")).openConnection();
        // Redirects are not followed, so a redirect response becomes a non-200 status and an
        // IOException.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        connection.setRequestProperty("Cookie", cookie); connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Language", AppHelper.isItalian(this) ? "it" : "en");
        try {
            if (advance) {
                connection.setRequestMethod("POST"); connection.setRequestProperty("Origin", "https://maps-app.example");
                connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
                // The advance request is a POST with an Origin header and an empty JSON object as
                // its body.
                try (OutputStream output = connection.getOutputStream()) { output.write("{}".getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            // 401, 403 and 404 raise FileNotFoundException, separating a job that is gone or not
            // permitted from other failures, which raise a plain IOException.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_NOT_FOUND) throw new FileNotFoundException("job unavailable");
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("job status " + code);
            // The response body is capped at 512,000 bytes before JSON parsing.
            try (InputStream input = connection.getInputStream()) { return new JSONObject(readLimitedString(input, 512_000)); }
        } finally { connection.disconnect(); }
    }
    public static String readLimitedString(InputStream input, int limit) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            // Checks the total before writing each chunk. With a limit of 512,000, a stream that
            // reaches 512,001 bytes throws without buffering the excess chunk.
            while ((read = input.read(buffer)) != -1) { if (output.size() + read > limit) throw new IOException("size"); output.write(buffer, 0, read); }
            return output.toString("UTF-8");
        } finally { input.close(); }
    }
    public static void startAction(Context context, String action, JSONObject job) {
        Intent intent = new Intent(context, BackgroundTravelService.class).setAction(action);
        if (job != null) { intent.putExtra("jobId", job.optString("jobId")); intent.putExtra("kind", job.optString("kind", "route")); }
        // Start and watch actions begin foreground work, so they use startForegroundService. Stop
        // and update actions only touch an existing service.
        if (action.equals("btp.START_NAV") || action.equals("btp.WATCH_JOB")) context.startForegroundService(intent);
        else context.startService(intent);
    }
    public static File routeFile(Context context) { return new File(context.getFilesDir(), "active-navigation.json"); }
    public static void saveRoute(Context context, JSONObject route) throws IOException, JSONException {
        // Constructing a Route checks that the track parses before anything is written. A bad
        // track throws and leaves the stored file untouched.
        new Route(route);
        byte[] encoded = route.toString().getBytes(StandardCharsets.UTF_8);
        if (encoded.length > 12_000_000) throw new IllegalArgumentException("track size");
        File temporary = new File(context.getFilesDir(), "active-navigation.tmp");
        // The data is written to a temporary file and synced before the rename, so the file read
        // by onStartCommand is never half written.
        try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(encoded); output.getFD().sync(); }
        if (!temporary.renameTo(routeFile(context))) throw new IOException("route storage");
    }
    /**
     * Does not stop the service; callers follow it with updateServiceState so that an active job
     * keeps it in the foreground.
     */
    public final void stopNavigation() {
        getSystemService(NotificationManager.class).cancel(ROUTE_NOTIFICATION_ID);
        navigationActive = false; routeTracker = null; announcedTurns.clear();
        try { locationManager.removeUpdates(this); } catch (Exception ignored) { }
        locationListening = false;
        routeFile(this).delete();
    }
}
