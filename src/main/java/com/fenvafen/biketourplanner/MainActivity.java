/*
 * Hosts the planner's web app in a full-screen WebView and provides the native features the page
 * uses: a message bridge, file picking and import, text-to-speech, the notification permission and
 * installing a downloaded update. Page requests arrive through the bridge handler and are answered
 * by postReply with a JSON message carrying the same id. Background work such as imports runs on
 * the single-thread executor, while UI work is posted to mainHandler. Permission results and
 * activity results come back through the lifecycle callbacks, which release queued tasks or finish
 * pending replies, and onDestroy tears all shared state down.
 */
package com.fenvafen.biketourplanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.biketourplanner.app.R;

import app.support.AppHelper;
import app.support.ProxyHandler;

import app.geo.ActivityHolder;
import app.geo.AppChromeClient;
import app.geo.AppWebViewClient;
import app.geo.BackCallback;
import app.geo.BackHandlingActivity;
import geo.DialogClickListener;
import app.geo.EmptyInsetsListener;
import geo.FollowUpTask;
import app.geo.GpsLocationListener;
import geo.ImportTask;
import app.geo.LocationTracker;
import app.geo.OfflineTileStore;
import app.geo.ReleaseFetcher;
import app.geo.ReleaseInfo;
import geo.TtsInitListener;

import app.webview.BoundaryAdapter;
import app.webview.ProviderFactoryHolder;
import app.webview.WebFeatures;
import webview.ProviderWrapper;
import app.webview.ReplyProxy;

import compat.CompatCache;

import paths.RootConfig;

import insets.InsetsHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONObject;

public class MainActivity extends BackHandlingActivity {
    /**
     * Static so other components can check it, and volatile because it may be read off the main
     * thread. It is true only between onResume and the next onPause or onDestroy.
     */
    public static volatile boolean appInForeground;
    /**
     * One worker thread, so submitted tasks such as imports run one at a time in submission order;
     * onDestroy stops it with shutdownNow.
     */
    public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ReleaseFetcher bridgeState = new ReleaseFetcher();
    /**
     * Tasks waiting for the answer to the notification permission request (code 302); the list is
     * emptied when that result arrives.
     */
    public final ArrayList<Runnable> pendingPermissionTasks = new ArrayList<>();
    /**
     * Tasks whose permission answer came while the activity was in the background; onResume posts
     * them and empties the list.
     */
    public final ArrayList<Runnable> deferredTasks = new ArrayList<>();
    /**
     * Set while a notification permission request is open, so later callers only queue their task
     * instead of asking again.
     */
    public boolean permissionRequested = false;
    /**
     * True when this instance showed the first-launch dialog; it blocks setupNotifications and the
     * onResume follow-up task for this instance.
     */
    public boolean welcomeShown = false;
    public long navigationRequest = 0L;
    public WebView webView;
    /**
     * Callback for the WebView file chooser (request code 101); it is answered with the picked
     * URI, or with null on cancel or destroy.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * The bridge request, id, file text and request code of the single activity result awaited for
     * the page; the cancel path clears all four together.
     */
    public ReplyProxy pendingReply;
    public String requestId;
    public String pendingText;
    public int pendingRequestCode;
    public OfflineTileStore offlineTiles;
    public LocationTracker locationHelper;
    public TextToSpeech tts;
    public boolean ttsReady = false;
    public File updateFile;
    /**
     * When true, the next onResume clears it and calls installUpdate if package installs are now
     * allowed.
     */
    public boolean installPending = false;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        offlineTiles = new OfflineTileStore(this);
        locationHelper = new LocationTracker(this);
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF153A33);
        InsetsHelper.setListener(root, new EmptyInsetsListener());
        webView = new WebView(this);
        // -1 is MATCH_PARENT for both width and height, so the WebView fills the column.
        root.addView(webView, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
        // JavaScript and DOM storage are on for the web app, while file access and file-URL
        // cross-origin access stay off, mixed content is refused and the page gets no WebView
        // geolocation.
        WebSettings c = webView.getSettings();
        c.setJavaScriptEnabled(true);
        c.setDomStorageEnabled(true);
        c.setAllowFileAccess(false);
        c.setAllowContentAccess(true);
        c.setAllowFileAccessFromFileURLs(false);
        c.setAllowUniversalAccessFromFileURLs(false);
        c.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        c.setGeolocationEnabled(false);
        c.setSafeBrowsingEnabled(true);
        c.setUserAgentString(c.getUserAgentString() + " BikeTourPlannerAndroid/2.1.4");
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are kept, but only first-party ones for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new AppWebViewClient(this, 0));
        webView.setWebChromeClient(new AppChromeClient(this));
        if (AppHelper.isFeatureEnabled("WEB_MESSAGE_LISTENER")) {
            // Registers the "BTPNative" JavaScript bridge for the allowed origin only
            WebView view = webView;
            Set<String> origins = Collections.singleton("https://maps-app.example");
            ActivityHolder holder = new ActivityHolder(this);
            // Even when AppHelper reports the feature as enabled, this throws if the provider
            // lacks the listener, and the exception propagates out of onCreate.
            if (!WebFeatures.WEB_MESSAGE_LISTENER.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            ProviderWrapper provider;
            // With caching on, one wrapper is kept per WebView in a weak map, so later lookups for
            // the same view reuse it and the entry can go away with the view.
            if (WebFeatures.PROVIDER_CACHE.isSupported() && CompatCache.enabled) {
                WeakHashMap providers = CompatCache.providers;
                provider = (ProviderWrapper) providers.get(view);
                if (provider == null) {
                    provider = new ProviderWrapper(ProviderFactoryHolder.factory.createWebView(view));
                    providers.put(view, provider);
                }
            } else {
                provider = new ProviderWrapper(ProviderFactoryHolder.factory.createWebView(view));
            }
            String[] allowedOrigins = origins.toArray(new String[0]);
            WebViewProviderBoundaryInterface boundary = provider.boundary;
            BoundaryAdapter adapter = new BoundaryAdapter(holder);
            boundary.addWebMessageListener("BTPNative", allowedOrigins, new ProxyHandler(adapter));
        } else {
            // Without the feature no bridge is registered; the page still loads below and the user
            // only sees this dialog.
            new AlertDialog.Builder(this).setMessage(R.string.webview_update).setPositiveButton(android.R.string.ok, null).show();
        }
        webView.loadUrl(ReleaseInfo.resolveUrl(getIntent().getDataString()));
        backDispatcher.getValue().addCallback(this, new BackCallback(this));
        executor.execute(new FollowUpTask(this, 3));

        // The flag is written before the dialog is shown, so the welcome appears only on the first
        // launch, however the dialog is closed.
        if (!getPreferences(MODE_PRIVATE).getBoolean("native_welcome", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("native_welcome", true).apply();
            welcomeShown = true;
            new AlertDialog.Builder(this).setTitle(R.string.native_title)
                .setMessage(R.string.native_welcome)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(2, this))
                .show();
        } else {
            mainHandler.post(new FollowUpTask(this, 2));
        }
    }

    /**
     * Does nothing in the background or when this instance showed the welcome dialog. Otherwise it
     * creates channels and schedules the weekly job on every call, but asks for the permission
     * only while permission_asked is false; runWithNotificationPermission sets that flag when it
     * starts a request.
     */
    public final void setupNotifications() {
        if (!appInForeground || welcomeShown) return;
        AppHelper.createNotificationChannels(this);
        AppHelper.scheduleWeeklyJob(this);
        if (!getSharedPreferences("notifications", MODE_PRIVATE).getBoolean("permission_asked", false))
            runWithNotificationPermission(new FollowUpTask(this, 0));
    }

    /**
     * Hands updateFile to the system installer as a content URI with read permission. Without
     * install permission it shows a dialog and returns, leaving updateFile set so a later call can
     * retry.
     */
    public final void installUpdate() {
        File file = updateFile;
        if (file == null || !file.isFile()) return;
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setMessage(R.string.update_permission)
                .setPositiveButton(R.string.update_allow, new DialogClickListener(0, this))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            return;
        }
        // Builds the content:// URI of the downloaded APK from the configured file provider roots
        RootConfig config = FileProvider.c(this, getPackageName() + ".files");
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // Picks the matching root with the longest path, so a nested root wins over its parent.
        Map.Entry best = null;
        for (Map.Entry entry : (Set<Map.Entry>) config.roots.entrySet()) {
            String path = ((File) entry.getValue()).getPath();
            if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(path) + "/")
                    && (best == null || path.length() > ((File) best.getValue()).getPath().length())) {
                best = entry;
            }
        }
        // A file outside every configured root cannot be shared, so this throws instead of
        // building a URI.
        if (best == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
        }
        // Example: root /data/app/cache, which has no trailing slash, and file
        // /data/app/cache/update.apk skip length+1 characters and give update.apk; a root ending
        // in / skips only its own length.
        String rootPath = ((File) best.getValue()).getPath();
        String relative = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                : canonicalPath.substring(rootPath.length() + 1);
        // The root key is fully encoded, while the relative part keeps its / separators.
        String encodedPath = Uri.encode((String) best.getKey()) + "/" + Uri.encode(relative, "/");
        Uri uri = new Uri.Builder().scheme("content").authority(config.authority).encodedPath(encodedPath).build();
        // Cleared before launching, so the same file is not offered again, even when no installer
        // is found.
        updateFile = null;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onDestroy() {
        // Queued permission tasks, pending handler messages and executor work are dropped before
        // the WebView is destroyed.
        appInForeground = false;
        pendingPermissionTasks.clear();
        deferredTasks.clear();
        if (locationHelper != null) {
            locationHelper.permissionRequested = false;
            locationHelper.notifyPaused();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // An open file chooser is answered with null so the WebView's request is completed.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (webView != null) {
            WebView old = webView;
            // The field is nulled first, so onPause, onResume and onNewIntent skip the view from
            // now on; the view is detached from its parent before destroy.
            webView = null;
            ViewParent parent = old.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(old);
            old.destroy();
        }
        if (offlineTiles != null) offlineTiles.close();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        appInForeground = false;
        if (locationHelper != null) locationHelper.notifyPaused();
        if (webView != null) webView.onPause();
        // Writes cookies to storage when the app leaves the foreground.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        appInForeground = true;
        // The list is copied and cleared before posting, so it is already empty when the tasks run
        // later on the main looper in their original order.
        var deferredSnapshot = new ArrayList<>(deferredTasks);
        deferredTasks.clear();
        for (var task : deferredSnapshot) mainHandler.post(task);
        AppHelper.scheduleWeeklyJob(this);
        // After the first launch, every resume of an instance that did not show the welcome dialog
        // posts this task again.
        if (getPreferences(MODE_PRIVATE).getBoolean("native_welcome", false) && !welcomeShown)
            mainHandler.post(new FollowUpTask(this, 2));
        if (webView != null) webView.onResume();
        if (installPending) {
            installPending = false;
            // Retries only if the user granted install permission; otherwise the flag is just
            // dropped.
            if (getPackageManager().canRequestPackageInstalls()) installUpdate();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // btp.OPEN intents only bring the activity forward; any other new intent reloads the page
        // from its data string.
        if (webView != null && !"btp.OPEN".equals(intent.getAction()))
            webView.loadUrl(ReleaseInfo.resolveUrl(intent.getDataString()));
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Location result: each waiting listener is started if permission is now held, or finished
        // with the location_denied message otherwise. The loop runs over a copy, so changes to
        // locationHelper.pending during the loop do not disturb it.
        if (code == 301) {
            locationHelper.permissionRequested = false;
            ArrayList<GpsLocationListener> pendingCopy = new ArrayList<>(locationHelper.pending);
            for (GpsLocationListener listener : pendingCopy) {
                if (locationHelper.hasLocationPermission())
                    listener.start();
                else
                    listener.finish(null, locationHelper.activity.getString(R.string.location_denied), 1);
            }
        }
        // Notification result: queued tasks run whether the user granted or refused. In the
        // foreground they run now; otherwise they wait in deferredTasks for onResume.
        if (code == 302) {
            permissionRequested = false;
            var tasks = new ArrayList<>(pendingPermissionTasks);
            pendingPermissionTasks.clear();
            for (var task : tasks) {
                if (appInForeground)
                    task.run();
                else
                    deferredTasks.add(task);
            }
        }
    }

    @Override
    public final void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Request 101 is the WebView file chooser: it gets one picked URI, or null on cancel or
        // missing data, and the callback is then dropped.
        if (code == 101) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
                filePathCallback = null;
            }
            return;
        }
        // Ignores results that do not match the awaited request or arrive when no reply is
        // pending.
        if (code != pendingRequestCode || pendingReply == null) return;
        var targetReply = pendingReply;
        var targetRequestId = requestId;
        var targetText = pendingText;
        // On success the import runs on the executor with the values captured above; the pending
        // fields are not reset on this path.
        if (result == RESULT_OK && data != null && data.getData() != null) {
            var selectedUri = data.getData();
            executor.execute(new ImportTask(this, code, selectedUri, targetText, targetReply, targetRequestId));
            return;
        }
        // On cancel or an empty result, all four pending fields are cleared and the page gets
        // error cancelled with code 2.
        pendingReply = null;
        requestId = null;
        pendingText = null;
        pendingRequestCode = 0;
        postReply(targetReply, targetRequestId, null, "cancelled", 2);
    }

    /**
     * Replies with a result object holding started = ok; JSON errors are dropped.
     */
    public final void replyStarted(ReplyProxy req, String id, boolean ok) {
        try {
            postReply(req, id, new JSONObject().put("started", ok), null, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Answers with the current notification settings, or with the action_failed message and code 2
     * if building them throws.
     */
    public final void replyWithInfo(ReplyProxy req, String id) {
        try {
            AppHelper.scheduleWeeklyJob(this);
            postReply(req, id, AppHelper.getNotificationSettings(this), null, 0);
        } catch (Exception exception) {
            postReply(req, id, null, getString(R.string.action_failed), 2);
        }
    }

    /**
     * Sends one JSON reply to the page. Example: id "7" with error "cancelled" and code 2 posts an
     * object with id 7, error cancelled and code 2. Without an error it posts result, or an empty
     * object when result is null. Nothing is sent after destroy or without the listener feature,
     * and any failure, including the unsupported check, is swallowed.
     */
    public final void postReply(ReplyProxy req, String id, JSONObject result, String error, int code) {
        if (isDestroyed() || !AppHelper.isFeatureEnabled("WEB_MESSAGE_LISTENER")) return;
        try {
            var reply = new JSONObject().put("id", id);
            if (error != null)
                reply.put("error", error).put("code", code);
            else
                reply.put("result", result != null ? result : new JSONObject());
            if (!WebFeatures.WEB_MESSAGE_LISTENER.isSupported())
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            req.boundary.postMessage(reply.toString());
        } catch (Exception exception) {
        }
    }

    /**
     * Texts over 2000 characters are ignored. The first call only creates the engine and hands
     * text and lang to its init listener. Later calls speak only once ttsReady is true, so calls
     * made while the engine is starting are dropped. QUEUE_FLUSH cuts off any phrase still
     * playing.
     */
    public final void speak(String text, String lang) {
        if (text.length() > 2000) return;
        if (tts == null) {
            tts = new TextToSpeech(this, new TtsInitListener(this, text, lang));
            return;
        }
        if (ttsReady) {
            tts.setLanguage(Locale.forLanguageTag(lang));
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "navigation");
        }
    }

    /**
     * Runs the task at once below API 33 or when POST_NOTIFICATIONS is already granted. While a
     * location permission request is open, it only posts a callback 250 ms later and queues
     * nothing. Otherwise the task joins pendingPermissionTasks, and a single system request (code
     * 302) is started if none is open, with permission_asked stored so setupNotifications never
     * asks again.
     */
    public final void runWithNotificationPermission(Runnable task) {
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            task.run();
            return;
        }
        if (locationHelper.permissionRequested) {
            mainHandler.postDelayed(new app.geo.MainThreadStep(this, task, 1), 250L);
            return;
        }
        pendingPermissionTasks.add(task);
        if (!permissionRequested) {
            permissionRequested = true;
            getSharedPreferences("notifications", MODE_PRIVATE).edit().putBoolean("permission_asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 302);
        }
    }

}
