/*
 * Start runner (not a test; run by name, see README): starts MainActivity under Robolectric as
 * the host, with the site stand-in, and sends each line of the messages file (or, for "-", of
 * standard input) that has "action" or "id" as the loaded page would. Other lines act for the
 * user or device:
 * {"pick": path or null} answers the open file picker, {"press": "positive"|"negative"} a
 * dialog's button, {"fix": [lat, lon]} a location fix, {"wait": seconds} lets time pass,
 * {"restart": true} starts the app again, {"leave": true} / {"return": true} sends it to the
 * background and back. It prints the page URL, each reply, and each dialog,
 * toast and notification the app shows.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;

import com.fenvafen.biketourplanner.BackgroundTravelService;
import com.fenvafen.biketourplanner.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public ActivityController<MainActivity> controller;
    public ServiceController<BackgroundTravelService> service;
    final Application app = RuntimeEnvironment.getApplication();
    final Set<Dialog> dialogs = new HashSet<>();
    final Map<Integer, String> notifications = new HashMap<>();
    int replies, toasts, startId;
    String url;
    TextToSpeech tts;

    @Test
    public void run() throws Exception {
        String source = System.getProperty("messages", "-");
        // Standard input is Maven's: the test JVM's own is Maven's channel to it.
        ProcessHandle maven = ProcessHandle.current();
        while (source.equals("-") && !maven.info().commandLine().orElse("classworlds").contains("classworlds")) maven = maven.parent().get();
        File input = source.equals("-") ? new File("/proc/" + maven.pid() + "/fd/0") : new File(source);
        start();
        try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank()) step(line);
            }
        }
    }

    public void start() throws Exception {
        SiteServer.start();
        Device.signUpdates(app);
        // Notification and location permissions are granted before the activity is built, so the
        // app never has to ask for them here, whereas a device asks the user, who may refuse.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CookieManager.getInstance().setCookie("https://maps-app.example", SiteServer.session);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    public void step(String line) throws Exception {
        JSONObject json = new JSONObject(line);
        MainActivity activity = controller.get();
        if (json.has("action") || json.has("id")) SupportLibReflectionUtil.postMessage(activity.webView, line);
        else if (json.has("pick")) {
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, json.isNull("pick") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    json.isNull("pick") ? null : new Intent().setData(Uri.fromFile(new File(json.getString("pick")))));
        } else if (json.has("press")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((AlertDialog) dialog).getButton(json.getString("press").equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        } else if (json.has("fix")) {
            // Fixes come two seconds apart, as the device's receiver gives them.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            JSONArray fix = json.getJSONArray("fix");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix.getDouble(0));
            location.setLongitude(fix.getDouble(1));
            // Every simulated fix reports five metres of accuracy from the GPS provider, whatever
            // the path, unlike a real receiver, whose accuracy varies from fix to fix.
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        } else if (json.has("wait")) {
            long end = System.currentTimeMillis() + json.getLong("wait") * 1000;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(200);
                settle();
            }
        } else if (json.has("leave")) {
            controller.pause().stop();
        } else if (json.has("return")) {
            controller.restart().resume();
        } else if (json.has("restart")) {
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        settle();
    }

    /** Runs what the app queued, as the device would, and prints what it shows. */
    public void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity activity = controller.get();
            activity.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null || service.get().destroyed) service = Robolectric.buildService(BackgroundTravelService.class, next).create();
                service.withIntent(next).startCommand(0, ++startId);
            }
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                // The user allows installs from the app and comes back to it.
                shadowOf(activity).getNextStartedActivity();
                // Installs from the app are always allowed here, and the activity is paused and
                // resumed at once, whereas on a device the user may refuse or may not come back.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                controller.pause().resume();
            }
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != null && engine != tts) {
                tts = engine;
                // Each new engine is told it started with SUCCESS; a real engine calls this
                // listener itself and may report an error instead.
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        }
        report();
    }

    public void report() {
        MainActivity activity = controller.get();
        if (activity.webView != null && !activity.webView.getUrl().equals(url)) System.out.println("page: " + (url = activity.webView.getUrl()));
        for (; replies < SupportLibReflectionUtil.REPLIES.size(); replies++) System.out.println("reply: " + SupportLibReflectionUtil.REPLIES.get(replies));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof AlertDialog) || !dialogs.add(dialog)) continue;
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            System.out.println("dialog: " + (title == null || title.length() == 0 ? "" : title + " | ") + ((ShadowAlertDialog) shadowOf(dialog)).getMessage());
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shadowOf(app).getShownToasts().get(toasts)), "text"));
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            String text = shown.getNotification().extras.getCharSequence("android.title") + " | " + shown.getNotification().extras.getCharSequence("android.text");
            if (!text.equals(notifications.put(shown.getId(), text))) System.out.println("notification: " + text);
        }
    }
}
