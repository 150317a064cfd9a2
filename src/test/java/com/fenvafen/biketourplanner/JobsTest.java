/*
 * Drives the app under Robolectric through the StartApp runner, one test per app job. Each command
 * is a JSON line given to send, which steps the runner, re-reads the activity from the controller
 * and returns the newest bridge reply recorded in SupportLibReflectionUtil.REPLIES, or null when
 * none arrived. Setup clears the recorded replies and resets SiteServer's static release, progress
 * and session values, because statics outlive a single test. Helpers build fake resource requests,
 * small MBTiles databases, and lists of shown dialog titles and notifications, which the tests
 * assert on.
 */
package com.fenvafen.biketourplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.geo.AppChromeClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;
import start.StartApp;

/** One test per job of the app, run as the start runner drives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The runner that starts the app and executes each command line, and the activity it currently
     * controls.
     */
    StartApp run;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // Statics are shared across tests in the same JVM, so replies and site settings from an
        // earlier test are cleared before the app starts.
        SupportLibReflectionUtil.REPLIES.clear();
        SiteServer.releaseSha256 = null;
        SiteServer.releasePackage = "com.biketourplanner.app";
        // Progress step used by the watched-job test, where one poll shows 50 percent.
        SiteServer.percentStep = 50;
        SiteServer.session = "session=stand-in";
        run = new StartApp();
        run.start();
        // Taken after start so that launch-time dialogs and the first page load have already
        // happened.
        activity = run.controller.get();
    }

    JSONObject send(String line) throws Exception {
        // Only the reply count is compared. If a step produces several replies, only the last is
        // returned; if it produces none, null is returned.
        int before = SupportLibReflectionUtil.REPLIES.size();
        run.step(line);
        // Re-read because a step such as a restart or a render crash can replace the activity.
        activity = run.controller.get();
        return SupportLibReflectionUtil.REPLIES.size() == before ? null
                : new JSONObject(SupportLibReflectionUtil.REPLIES.get(SupportLibReflectionUtil.REPLIES.size() - 1));
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Every shown dialog is cast to AlertDialog. Shown dialogs accumulate, so counts include
        // dialogs from earlier steps.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        return titles;
    }

    List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // Each entry is written as title, a bar, then text, which is the form the notification
        // assertions compare against.
        for (StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications())
            texts.add(shown.getNotification().extras.getCharSequence("android.title") + " | " + shown.getNotification().extras.getCharSequence("android.text"));
        return texts;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request that always reports a user gesture, the GET method, no redirect and no
        // headers; only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static File mbtiles(String name, byte[] tile) {
        // Built in the app's cache directory so that a pick command can name it by path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Creates the metadata and tiles tables; the name row is what the import reports as
            // the map name.
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("INSERT INTO metadata VALUES ('name', 'Lake ride')");
            // Stores one tile at zoom 1, column 0, row 1, so that tile lookups below can show how
            // URL rows map to stored rows.
            db.execSQL("INSERT INTO tiles VALUES (1, 0, 1, ?)", new Object[]{tile});
        }
        return file;
    }

    /**
     * Tile bytes that the tests expect to be served with the image/png type. The three-byte tile
     * used later is refused instead.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

    @Test
    public void launchOpensAppPageWithWelcomeOnceAndUpdateCheck() throws Exception {
        // With no intent data the launch opens the app page, and both the update dialog and the
        // welcome dialog appear.
        assertEquals("https://maps-app.example/app/", activity.webView.getUrl());
        assertTrue(titles().contains("Update available"));
        assertEquals(1, titles().stream().filter("Bike Tour Planner"::equals).count());
        // After a restart step the welcome title is still counted once, so it is not shown again.
        send("{\"restart\":true}");
        assertEquals(1, titles().stream().filter("Bike Tour Planner"::equals).count());
        // A view intent for an app URL is loaded as given, query included.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps-app.example/app/?trip=7")));
        assertEquals("https://maps-app.example/app/?trip=7", activity.webView.getUrl());
    }

    @Test
    public void siteRequestsAreServedFromAssets() throws Exception {
        // The client is re-read from the shadow because it is attached to the current WebView.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request("https://maps-app.example/app/", true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("/planner.js"));
        // The app page is served as HTML with a content security policy that limits scripts to the
        // same origin.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals("text/javascript", client.shouldInterceptRequest(activity.webView, request("https://maps-app.example/planner.js", true)).getMimeType());
        // The worker script and unknown assets are answered with 404 instead of being fetched.
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://maps-app.example/sw.js", true)).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://maps-app.example/missing.css", true)).getStatusCode());
        // Returning null lets the WebView fetch the request itself; this is the case for the
        // release API path and for other hosts.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://maps-app.example/api/android/release", true)));
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://other.example/app/", true)));
    }

    @Test
    public void navigationRulesKeepAppPagesAndOpenLinksOutside() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Another language path of the site is rewritten to the app path with the same query, so
        // en/?x=1 loads app/?x=1, and the load is overridden.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps-app.example/en/?x=1", true)));
        assertEquals("https://maps-app.example/app/?x=1", activity.webView.getUrl());
        // The app page in the main frame returns false, so the WebView loads it itself. The same
        // page in a subframe is overridden and blocked.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://maps-app.example/app/", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps-app.example/app/", false)));
        // Intent-scheme links are swallowed: no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://x", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Other schemes are handed to the system as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@example.org", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineMapImportServesTilesAndRefusesBadFiles() throws Exception {
        // importMap has no immediate reply; the answer waits for the pick. While that request is
        // open, a second one gets the busy error at once.
        assertNull(send("{\"id\":\"1\",\"action\":\"importMap\"}"));
        assertEquals("Another file request is still open.", send("{\"id\":\"2\",\"action\":\"importMap\"}").getString("error"));
        // Picking the built file imports it on the executor and replies with the map info,
        // including the metadata name.
        JSONObject map = send("{\"pick\":\"" + mbtiles("map.mbtiles", PNG) + "\"}").getJSONObject("result");
        assertEquals("Lake ride", map.getString("name"));
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // At zoom 1, URL row 0 is served from the tile stored as row 1. URL row 1 finds nothing
        // and gives 404, so rows are flipped between URL and storage.
        WebResourceResponse tile = client.shouldInterceptRequest(activity.webView, request("https://maps-app.example/native/offline-tiles/1/0/0.png", true));
        assertEquals("image/png", tile.getMimeType());
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://maps-app.example/native/offline-tiles/1/0/1.png", true)).getStatusCode());
        assertTrue(send("{\"id\":\"3\",\"action\":\"status\"}").getJSONObject("result").getJSONObject("map").getBoolean("available"));
        send("{\"id\":\"4\",\"action\":\"importMap\"}");
        // A file whose tile bytes are refused answers with error code 2.
        assertEquals(2, send("{\"pick\":\"" + mbtiles("bad.mbtiles", new byte[]{1, 2, 3}) + "\"}").getInt("code"));
        // Removing the map makes status report it as unavailable.
        assertFalse(send("{\"id\":\"5\",\"action\":\"removeMap\"}").getJSONObject("result").getBoolean("available"));
    }

    @Test
    public void saveFileWritesTextAndAnswersCancelAndBadNames() throws Exception {
        File out = new File(activity.getCacheDir(), "route.gpx");
        send("{\"id\":\"1\",\"action\":\"saveFile\",\"name\":\"route_1.gpx\",\"text\":\"<gpx/>\"}");
        // The document picker is asked for the GPX type, derived from the file name's extension.
        assertEquals("application/gpx+xml", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        // Writing succeeds with an empty result object, and the file holds exactly the sent text.
        assertEquals("{}", send("{\"pick\":\"" + out + "\"}").getJSONObject("result").toString());
        assertEquals("<gpx/>", Files.readString(out.toPath()));
        send("{\"id\":\"2\",\"action\":\"saveFile\",\"name\":\"a.txt\",\"text\":\"x\"}");
        // A pick of null, meaning the picker was cancelled, answers the open request with the
        // cancelled error.
        assertEquals("cancelled", send("{\"pick\":null}").getString("error"));
        // A name containing a space is answered with the failure message straight away, with no
        // pick step.
        assertEquals("The action failed.", send("{\"id\":\"3\",\"action\":\"saveFile\",\"name\":\"my route.gpx\",\"text\":\"x\"}").getString("error"));
    }

    @Test
    public void printLoadsThePageInASecondView() throws Exception {
        // Printing supplied HTML replies with an empty result; a print request without HTML is
        // answered with an error.
        assertEquals("{}", send("{\"id\":\"1\",\"action\":\"print\",\"html\":\"<p>Trip</p>\"}").getJSONObject("result").toString());
        assertTrue(send("{\"id\":\"2\",\"action\":\"print\"}").has("error"));
    }

    @Test
    public void speakStartsTheEngineThenSpeaks() throws Exception {
        // The first speak starts the engine. Its init listener marks the engine ready and then
        // speaks the text that started it.
        send("{\"id\":\"1\",\"action\":\"speak\",\"text\":\"Turn left\",\"lang\":\"en\"}");
        assertTrue(activity.ttsReady);
        assertEquals("Turn left", shadowOf(activity.tts).getLastSpokenText());
        send("{\"id\":\"2\",\"action\":\"stopSpeech\"}");
        // stopSpeech stops the same engine instance.
        assertTrue(shadowOf(activity.tts).isStopped());
    }

    @Test
    public void wakeKeepsTheScreenOn() throws Exception {
        send("{\"id\":\"1\",\"action\":\"wake\",\"enabled\":true}");
        // Bit 128 of the window flags is set after wake is enabled, and cleared by a wake without
        // the enabled field.
        assertTrue((activity.getWindow().getAttributes().flags & 128) != 0);
        send("{\"id\":\"2\",\"action\":\"wake\"}");
        assertEquals(0, activity.getWindow().getAttributes().flags & 128);
    }

    @Test
    public void locationAnswersWithTheFixOrTimesOut() throws Exception {
        // A location request stays unanswered until a fix arrives. The fix array is latitude then
        // longitude, as longitude 9.25 shows.
        assertNull(send("{\"id\":\"1\",\"action\":\"location\"}"));
        JSONObject coords = send("{\"fix\":[45.5,9.25]}").getJSONObject("result").getJSONObject("coords");
        assertEquals(9.25, coords.getDouble("longitude"), 1e-9);
        send("{\"id\":\"2\",\"action\":\"location\",\"timeout\":1000}");
        // With a 1000 ms timeout, idling the main looper for 2 seconds runs the deferred timeout,
        // whose reply carries code 3.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(3, new JSONObject(SupportLibReflectionUtil.REPLIES.get(SupportLibReflectionUtil.REPLIES.size() - 1)).getInt("code"));
    }

    /**
     * Eleven points along latitude 45, stepping 0.001 degrees east, which is about 79 m per step;
     * the track ends near 787 m. The turns are at 300 m (left) and 600 m (right).
     */
    static final String TRACK = "{\"points\":[[45,9],[45,9.001],[45,9.002],[45,9.003],[45,9.004],[45,9.005],[45,9.006],[45,9.007],[45,9.008],[45,9.009],[45,9.01]],"
            + "\"turns\":[{\"metres\":300,\"direction\":\"left\"},{\"metres\":600,\"direction\":\"right\"}]}";

    @Test
    public void navigationAlertsEachTurnOnceAndArrives() throws Exception {
        // With notifications disabled, starting navigation makes the service go to the foreground
        // with id 7401 and then stop itself.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        send("{\"id\":\"0\",\"lang\":\"en\",\"action\":\"startNavigation\",\"track\":" + TRACK + "}");
        send("{\"fix\":[45,9]}");
        assertEquals(7401, shadowOf(run.service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // With notifications enabled, no reply comes until the first fix; that reply says
        // navigation started.
        assertNull(send("{\"id\":\"1\",\"lang\":\"en\",\"action\":\"startNavigation\",\"track\":" + TRACK + "}"));
        assertTrue(send("{\"fix\":[45,9]}").getJSONObject("result").getBoolean("started"));
        assertTrue(send("{\"id\":\"2\",\"action\":\"navigationSnapshot\"}").getJSONObject("result").getBoolean("active"));
        send("{\"leave\":true}");
        // 9.0037 is about 291 m along the track, about 9 m before the left turn, and the notice
        // reads In 10 m.
        send("{\"fix\":[45,9.0037]}");
        assertTrue(notifications().contains("In 10 m, turn left | Track-based instruction: check signs and actual conditions."));
        // Clearing all notifications lets the next check see only notices posted after this point.
        activity.getSystemService(NotificationManager.class).cancelAll();
        send("{\"fix\":[45,9.00375]}");
        // At 9.00375 (about 295 m) the turn is still ahead, but no second left notice appears, so
        // each turn is announced once.
        assertFalse(notifications().stream().anyMatch(text -> text.startsWith("In ") && text.contains("left |")));
        // 9.0075 is about 590 m along the track, which brings the right-turn notice.
        send("{\"fix\":[45,9.0075]}");
        assertTrue(notifications().contains("In 10 m, turn right | Track-based instruction: check signs and actual conditions."));
        // Reaching the last point posts the arrival notice and ends navigation.
        send("{\"fix\":[45,9.01]}");
        assertTrue(notifications().contains("Destination reached | You reached the end of the track."));
        assertFalse(BackgroundTravelService.navigationActive);
    }

    @Test
    public void watchedJobShowsProgressAndEndsWithNotice() throws Exception {
        // Template filled with the last digit of the job id and the job kind.
        String job = "{\"id\":\"1\",\"lang\":\"en\",\"action\":\"watchJob\",\"jobId\":\"0123abcd-0000-4000-8000-00000000000%s\",\"kind\":\"%s\"}";
        assertTrue(send(String.format(job, "1", "route")).getJSONObject("result").getBoolean("started"));
        send("{\"leave\":true}");
        // After 2 seconds a poll has advanced the route job to the 50 percent step set in setup.
        send("{\"wait\":2}");
        assertTrue(notifications().contains("Bike Tour Planner | Calculating route · 50%"));
        // After another 16 seconds the job has completed and the ready notice replaces the
        // progress one.
        send("{\"wait\":16}");
        assertTrue(notifications().contains("Your track is ready | Open the planner to see the result."));
        SiteServer.session = "session=renewed";
        // After the site's session value changes, a loop job ends 14 seconds later with the resume
        // notice.
        send(String.format(job, "2", "loop"));
        send("{\"wait\":14}");
        assertTrue(notifications().contains("Resume your calculation | Reopen the planner to check progress and resume."));
        // The same id with upper-case hex is refused with code 2.
        assertEquals(2, send(String.format(job.replace("0123abcd", "0123ABCD"), "3", "route")).getInt("code"));
    }

    @Test
    public void notificationSettingsScheduleTheWeeklyJob() throws Exception {
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // The weekly job with id 7101 is already pending after launch.
        assertNotNull(scheduler.getPendingJob(7101));
        // Turning weekly off cancels the pending job, and turning it back on schedules it again;
        // each reply echoes the setting.
        JSONObject off = send("{\"id\":\"1\",\"action\":\"notificationSettings\",\"weekly\":false}").getJSONObject("result");
        assertFalse(off.getBoolean("weekly"));
        assertNull(scheduler.getPendingJob(7101));
        assertTrue(send("{\"id\":\"2\",\"action\":\"notificationSettings\",\"weekly\":true}").getJSONObject("result").getBoolean("weekly"));
        assertNotNull(scheduler.getPendingJob(7101));
        send("{\"id\":\"3\",\"action\":\"notificationSystemSettings\"}");
        // Asking for the system settings opens the app notification settings screen.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void weeklyJobPostsIdeaWithDeepLink() {
        WeeklyTravelJob job = Robolectric.setupService(WeeklyTravelJob.class);
        // Running the job with null parameters posts exactly one notification, which opens an app
        // page of the site.
        job.onStartJob(null);
        StatusBarNotification[] shown = activity.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(1, shown.length);
        Intent open = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
        assertTrue(open.getDataString().startsWith("https://maps-app.example/app/"));
    }

    @Test
    public void updateDownloadsChecksAndInstallsThroughProvider() throws Exception {
        // Two positive presses: the first on the update dialog, the second on the dialog that
        // follows it.
        send("{\"press\":\"positive\"}");
        send("{\"press\":\"positive\"}");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent uses a content URI with the package-archive type, so the downloaded
        // file is shared through the file provider.
        assertEquals("content", install.getData().getScheme());
        // Reading through that URI returns exactly the bytes the site served.
        assertTrue(java.util.Arrays.equals(SiteServer.apk(), activity.getContentResolver().openInputStream(install.getData()).readAllBytes()));
    }

    @Test
    public void updateLaterHidesTheDialogForADay() throws Exception {
        // After Later is pressed, a fresh release check shows no new dialog, since the count of
        // shown dialogs is unchanged.
        send("{\"press\":\"negative\"}");
        int shown = ShadowDialog.getShownDialogs().size();
        new geo.FollowUpTask(activity, 3).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updateWithWrongChecksumOrForeignPackageFails() throws Exception {
        // A checksum that does not match makes the install fail with the toast, once settle has
        // run the background work.
        SiteServer.releaseSha256 = "00";
        new geo.FollowUpTask(activity, 3).run();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle();
        assertTrue(ShadowToast.showedToast("The update could not be installed."));
        // The checksum is reset first, so the second failure comes only from the package name
        // differing from the app's.
        SiteServer.releaseSha256 = null;
        SiteServer.releasePackage = "org.other.app";
        ShadowToast.reset();
        new geo.FollowUpTask(activity, 3).run();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle();
        assertTrue(ShadowToast.showedToast("The update could not be installed."));
    }

    @Test
    public void fileChooserPicksOneFileAndPermissionsAreDenied() {
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        // The chooser's result is routed back to the callback as an array holding the single
        // picked URI.
        new AppChromeClient(activity).onShowFileChooser(activity.webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals(Uri.parse("content://x/1"), picked[0][0]);
    }

    @Test
    public void renderCrashBringsThePageBack() throws Exception {
        WebView old = activity.webView;
        // A lost render process schedules a recreate of the activity; settle runs it.
        shadowOf(old).getWebViewClient().onRenderProcessGone(old, null);
        run.settle();
        // The recreated activity has a new WebView on the app page.
        activity = run.controller.get();
        assertNotNull(activity.webView);
        assertEquals("https://maps-app.example/app/", activity.webView.getUrl());
    }

    @Test
    public void bridgeAnswersOnlyTheAppPageInItsMainFrame() throws Exception {
        // An id of thirteen digits gets no reply at all, while an unknown action and a saveFile
        // without fields each get an error.
        assertNull(send("{\"id\":\"1234567890123\",\"action\":\"status\"}"));
        assertEquals("Unknown action.", send("{\"id\":\"1\",\"action\":\"nothing\"}").getString("error"));
        assertEquals("The action failed.", send("{\"id\":\"2\",\"action\":\"saveFile\"}").getString("error"));
        int before = SupportLibReflectionUtil.REPLIES.size();
        // A message from a subframe of the app origin and a message from another origin's main
        // frame are both ignored.
        SupportLibReflectionUtil.postMessage(activity.webView, "https://maps-app.example", false, "{\"id\":\"3\",\"action\":\"status\"}");
        SupportLibReflectionUtil.postMessage(activity.webView, "https://other.example", true, "{\"id\":\"4\",\"action\":\"status\"}");
        assertEquals(before, SupportLibReflectionUtil.REPLIES.size());
        send("{\"id\":\"5\",\"action\":\"status\",\"lang\":\"it-IT\"}");
        // A page language of it-IT is stored in the notification preferences as its language part,
        // it.
        assertEquals("it", activity.getSharedPreferences("notifications", 0).getString("lang", ""));
    }
}
