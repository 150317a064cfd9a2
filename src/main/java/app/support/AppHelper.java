/*
 * Collects static Android helpers: notification channels, tap intents and posting guarded by a
 * permission check, a weekly job armed from stored toggles, a checked self-update download,
 * reflective access to WebView and tracing internals, and boxing of primitive classes. Settings
 * live in the private "notifications" preferences file, which applyPreferences writes and
 * scheduleWeeklyJob, isItalian and getNotificationSettings read; every toggle defaults to true.
 * downloadUpdate does blocking network I/O, so it must not run on the main thread.
 */
package app.support;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Trace;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import app.geo.ReleaseInfo;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.BackgroundTravelService;
import com.fenvafen.biketourplanner.MainActivity;
import com.fenvafen.biketourplanner.WeeklyTravelJob;

import app.threads.FutureListener;
import app.threads.FutureWaiter;
import app.threads.ResolvableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import kotlin.jvm.internal.ClassReference;
import kotlin.reflect.KClass;

import org.json.JSONException;
import org.json.JSONObject;

import app.webview.ApiFeature;
import app.webview.ConditionallySupportedFeature;
import app.webview.FeatureReport;
import app.webview.FeatureReportHolder;

public abstract class AppHelper {

    /**
     * Returns null for a null handler instead of failing; otherwise the proxy implements only
     * iface, is defined in this class's loader, and the cast only narrows the static type.
     */
    public static Object createProxy(Class<?> iface, InvocationHandler handler) {
        if (handler == null) return null;
        return iface.cast(Proxy.newProxyInstance(
                AppHelper.class.getClassLoader(),
                new Class<?>[]{iface},
                handler));
    }

    /**
     * Creates all notification channels required by the app.
     */
    public static void createNotificationChannels(ContextWrapper ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The language is read once, so all four channel names share one language; calling this
        // again after a language change renames existing channels, since re-creating a known
        // channel id updates its name but keeps the importance the user may have changed.
        boolean it = isItalian(ctx);
        nm.createNotificationChannel(new NotificationChannel(
                "travel_navigation",
                it ? "Attività in corso" : "Active travel tasks",
                NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(
                "travel_turns",
                it ? "Avvisi di svolta" : "Turn alerts",
                NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(
                "travel_calculations",
                it ? "Calcolo del percorso" : "Route calculation",
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(
                "travel_weekly",
                it ? "Un'idea di viaggio a settimana" : "A weekly travel idea",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Dispatches an un-handled KeyEvent to listeners registered to this view.
     *
     * @param v     The view who's listeners are to be notified.
     * @param event The key event to be dispatched.
     * @return True if the event was handled, false otherwise.
     */
    public static boolean dispatchUnhandledKey(View v, KeyEvent event) {
        // On API 28 and above nothing is tracked here and the method returns false.
        if (Build.VERSION.SDK_INT < 28) {
            final ArrayList<?> listeners = UnhandledKeyEventManager.viewsWithListeners;
            UnhandledKeyEventManager manager = (UnhandledKeyEventManager) v.getTag(R.id.tag_unhandled_key_event_manager);
            // The per-view manager lives in a view tag and is created lazily on first dispatch,
            // with no pending map and no last event yet.
            if (manager == null) {
                manager = new UnhandledKeyEventManager();
                manager.viewsContainingListeners = null;
                manager.capturedKeys = null;
                manager.lastDispatchedEvent = null;
                v.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            // A weak reference to the last event seen makes a second dispatch of the same KeyEvent
            // object fall through to false instead of being processed twice, without keeping the
            // event alive.
            if (manager.lastDispatchedEvent == null || manager.lastDispatchedEvent.get() != event) {
                WeakReference<KeyEvent> eventRef = new WeakReference<>(event);
                manager.lastDispatchedEvent = eventRef;
                if (manager.capturedKeys == null) {
                    manager.capturedKeys = new SparseArray<>();
                }
                SparseArray<?> pendingViews = manager.capturedKeys;
                WeakReference<?> targetViewRef = null;
                // On ACTION_UP the pending entry for this key code is removed, so a down and its
                // up are paired once and a later up finds nothing.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    final int index = pendingViews.indexOfKey(event.getKeyCode());
                    if (index >= 0) {
                        targetViewRef = (WeakReference<?>) pendingViews.valueAt(index);
                        pendingViews.removeAt(index);
                    }
                }
                // For other actions, or an up with no entry, the entry is only looked up and left
                // in place.
                if (targetViewRef == null) {
                    targetViewRef = (WeakReference<?>) pendingViews.get(event.getKeyCode());
                }
                if (targetViewRef != null) {
                    final View target = (View) targetViewRef.get();
                    if (target != null && target.isAttachedToWindow()) {
                        ArrayList<?> viewListeners = (ArrayList<?>) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (viewListeners != null) {
                            int last = viewListeners.size() - 1;
                            if (last >= 0) {
                                // A registered listener cannot be cast to a usable handler here.
                                viewListeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    // True means a view was recorded for this key code, even if it has since been
                    // collected or detached.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Downloads the release APK into the private cache, checks its SHA-256, package and signer,
     * and returns the staged file; a failure throws an IOException naming the failed step.
     */
    public static File downloadUpdate(Context ctx, ReleaseInfo release) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // Both files live in a private cache subdirectory; a directory that cannot be created
        // fails with "storage" before any network access.
        File dir = new File(ctx.getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("storage");
        File part = new File(dir, "download.part");
        File apk = new File(dir, "update.apk");

        HttpURLConnection connection = (HttpURLConnection) new URL(release.url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so any 3xx answer fails the 200 check below with "download"
        // instead of fetching from another location.
        connection.setInstanceFollowRedirects(false);
        try {
            // getResponseCode() performs the request; every status other than 200, including 206,
            // is refused.
            if (connection.getResponseCode() != 200) throw new IOException("download");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] b = new byte[32768];
                while (true) {
                    int read = in.read(b);
                    if (read == -1) break;
                    total += read;
                    // The count is checked before writing, so at most 100,000,000 bytes reach the
                    // part file; one more byte throws "size" and the finally block deletes the
                    // partial file.
                    if (total > 100000000) throw new IOException("size");
                    out.write(b, 0, read);
                    digest.update(b, 0, read);
                }
            }
            StringBuilder hash = new StringBuilder();
            // Each digest byte becomes two lower-case hex digits (byte -1 gives "ff", 10 gives
            // "0a"), 64 characters in all; the comparison is exact, so release.sha256 must be
            // lower-case hex.
            for (byte v : digest.digest()) hash.append(String.format(java.util.Locale.ROOT, "%02x", v));
            if (!hash.toString().equals(release.sha256)) throw new IOException("checksum");
            // Package checks run only after the hash matches, so an archive with the wrong content
            // is never parsed.
            verifyApk(ctx, part, release);
            // The verified file replaces any earlier update.apk; after a successful move the
            // delete in finally finds no part file, while on any failure it removes the partial or
            // rejected download.
            java.nio.file.Files.move(part.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return apk;
        } finally {
            connection.disconnect();
            part.delete();
        }
    }

    /**
     * Obtains the WebView support library's provider factory from the WebView's class loader.
     */
    public static InvocationHandler loadWebViewFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader loader;
        // API 28 exposes the WebView loader directly; earlier versions reach it through the
        // provider factory returned by the hidden static WebView.getFactory(), and any reflective
        // failure there is rethrown unchecked.
        if (Build.VERSION.SDK_INT >= 28) {
            loader = WebView.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method getFactory = WebView.class.getDeclaredMethod("getFactory");
                getFactory.setAccessible(true);
                factory = getFactory.invoke(null);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            loader = factory.getClass().getClassLoader();
        }
        // The class is loaded without running its static initialiser, and the result of its static
        // no-argument factory method is cast to InvocationHandler, so any other return type throws
        // ClassCastException.
        return (InvocationHandler) Class
                .forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader)
                .getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    /**
     * Checks that the downloaded APK has the expected package name, version name and version code,
     * and the same single signer as the installed app.
     */
    public static void verifyApk(Context ctx, File apk, ReleaseInfo release) throws PackageManager.NameNotFoundException, IOException {
        PackageManager pm = ctx.getPackageManager();
        // The same flag is used for both packages so their signer lists compare like for like:
        // signingInfo from API 28, the older signatures array below it.
        int flags = Build.VERSION.SDK_INT >= 28 ?
                PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo download = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), flags);
        // A null archive info (a file that cannot be parsed) fails with "package", as does any
        // mismatch of package name, version name or version code; from API 28 the version code is
        // the long form.
        if (download == null || !"com.biketourplanner.app".equals(download.packageName)
                || !release.versionName.equals(download.versionName)
                || (Build.VERSION.SDK_INT >= 28 ? download.getLongVersionCode() : download.versionCode) != release.versionCode)
            throw new IOException("package");
        Signature[] a = Build.VERSION.SDK_INT >= 28 ? download.signingInfo.getApkContentsSigners() : download.signatures;
        Signature[] b = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Exactly one signer is required on each side and the encoded certificates must match byte
        // for byte, so an app signed with several keys is rejected with "signer".
        if (a == null || b == null || a.length != 1 || b.length != 1
                || !Arrays.equals(a[0].toByteArray(), b[0].toByteArray())) throw new IOException("signer");
    }

    /**
     * Returns the wrapper class for a primitive, e.g. int gives Integer.class and void gives
     * Void.class; any non-primitive class comes back unchanged.
     */
    public static final Class<?> toBoxedClass(KClass<?> kTypeRef) {
        Class<?> javaClass = ((ClassReference) kTypeRef).getJClass();
        return (javaClass.isPrimitive()) ? switch (javaClass.getName()) {
            case "boolean" -> Boolean.class;
            case "byte" -> Byte.class;
            case "char" -> Character.class;
            case "short" -> Short.class;
            case "int" -> Integer.class;
            case "float" -> Float.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "void" -> Void.class;
            default -> javaClass;
        } : javaClass;
    }

    /**
     * Tells whether app tracing is enabled.
     * <p>From API level 29 this is asked directly. On earlier versions Trace.isTagEnabled(long)
     * is called through reflection with the hidden Trace.TRACE_TAG_APP.</p>
     */
    public static boolean isTracing() {
        if (Build.VERSION.SDK_INT >= 29) {
            return Trace.isEnabled();
        }
        else {
            try {
                // The tag and method are resolved once and cached in static fields; a null method
                // is the trigger, so if the lookup fails partway the next call tries again.
                if (isTagEnabledMethod == null) {
                    appTraceTag = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                    isTagEnabledMethod =
                            Trace.class.getMethod("isTagEnabled", long.class);
                }
                return (boolean) isTagEnabledMethod.invoke(null, appTraceTag);
            }
            catch (Exception e) {
                // An exception thrown inside isTagEnabled propagates unchecked (runtime causes as
                // they are, others wrapped), while lookup or access failures report tracing as
                // off.
                if (e instanceof InvocationTargetException) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    else {
                        throw new RuntimeException(cause);
                    }
                }
                return false;
            }
        }
    }

    /**
     * Checks if a feature is enabled.
     *
     * @throws RuntimeException if feature is unknown.
     */
    public static boolean isFeatureEnabled(String featureName) {
        FeatureReport flags = FeatureReportHolder.REPORT;

        Collection allFeatures =
                Collections.unmodifiableSet(ApiFeature.values);
        HashSet<ConditionallySupportedFeature> matchedFeatures = new HashSet<>();

        for (ConditionallySupportedFeature feature : (Collection<ConditionallySupportedFeature>) allFeatures) {
            ApiFeature webFeature = (ApiFeature) feature;
            // Names are compared with equals, so matching is exact and case-sensitive.
            if (webFeature.publicName.equals(featureName)) {
                matchedFeatures.add(feature);
            }
        }

        // An unknown name throws instead of returning false, so a misspelt name cannot pass as a
        // disabled feature.
        if (matchedFeatures.isEmpty()) {
            throw new RuntimeException(
                    "Unknown feature ".concat(featureName)
            );
        }

        // It's possible to have two features with the same name, so query the status
        // for all of them.
        for (ConditionallySupportedFeature feature : matchedFeatures) {
            ApiFeature webFeature = (ApiFeature) feature;

            // The first match whose framework or WebView check returns true makes the result true;
            // false needs both to return false for every match.
            if (webFeature.isSupportedByFramework() || webFeature.isSupportedByWebView()) {
                return true;
            }
        }

        return false;
    }

    /** Whether the app UI is Italian. */
    public static boolean isItalian(Context ctx) {
        // With no stored language the default "it" gives true; the prefix test accepts tags like
        // "it-IT" and is case-sensitive, so "IT" or "en" give false.
        return ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                .getString("lang", "it").startsWith("it");
    }

    /** Tap intent: reopen the app on this deep link. */
    public static PendingIntent buildPendingIntent(Service svc, String deepLink, int requestCode) {
        // An empty deep link gets the custom open action, any other the view action; since the
        // data URI differs per link, distinct links give distinct pending intents even with one
        // request code, and FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(svc, requestCode,
                new Intent(svc, MainActivity.class)
                        .setAction(deepLink.isEmpty() ? "btp.OPEN" : Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://maps-app.example/app/" + deepLink))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds a base notification for the app with the monochrome small icon; tapping it reopens the app.
     */
    public static Notification.Builder buildNotification(Service svc,
                                                         String channel, String title, String body) {
        // Every notification built here opens the app with an empty deep link and request code 0;
        // private visibility hides its content on a secure lock screen, and auto-cancel removes it
        // once tapped.
        return new Notification.Builder(svc, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(buildPendingIntent(svc, "", 0))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
    }

    /** Whether the device's location setting is on. */
    public static boolean isLocationEnabled(Context ctx) {
        android.location.LocationManager lm = ctx.getSystemService(android.location.LocationManager.class);
        if (Build.VERSION.SDK_INT >= 28) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /** Whether notifications may be posted: permission granted (API 33+) and notifications enabled. */
    public static boolean canPostNotifications(Context ctx) {
        // Below API 33 there is no runtime permission, so only the app-level switch counts; e.g.
        // API 32 with notifications turned off in settings gives false.
        boolean runtimePermissionGranted =
                Build.VERSION.SDK_INT < 33 ||
                        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED;
        return runtimePermissionGranted &&
                ctx.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /** Posts a notification, unless the permission has been revoked. */
    public static void notifySafely(Service svc, int id, Notification n) {
        // When the check fails the notification is dropped silently; nothing is queued for later.
        if (canPostNotifications(svc)) {
            svc.getSystemService(NotificationManager.class).notify(id, n);
        }
    }

    /** Reads a stream, refusing anything over 32 KiB. */
    public static byte[] readLimited(InputStream in) throws IOException {
        // The try-with-resources also closes the caller's stream, whether reading succeeds or
        // throws.
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                // The limit is tested before writing, so exactly 32768 bytes are accepted and
                // 32769 throw "size"; with a 16384-byte buffer, two full reads reach the limit.
                if (out.size() + n > 32768) throw new IOException("size");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Arms the weekly travel idea job: every 7 days with 1 h of slack. */
    public static void scheduleWeeklyJob(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        boolean weekly = ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                .getBoolean("weekly", true);
        // A disabled toggle or lost notification permission cancels job 7101, so the job exists
        // only while it could post.
        if (!weekly || !canPostNotifications(ctx)) {
            js.cancel(7101);
            return;
        }
        // A pending job is left alone, since scheduling it again would restart its 7-day period on
        // every call.
        if (js.getPendingJob(7101) != null) return;
        // Persisting the job across reboots requires the RECEIVE_BOOT_COMPLETED permission,
        // otherwise schedule throws.
        js.schedule(new JobInfo.Builder(7101,
                new ComponentName(ctx, WeeklyTravelJob.class))
                .setPeriodic(7 * AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_HOUR)
                .setPersisted(true)
                .build());
    }

    /** Persists the in-app toggles and tears down whatever was switched off. */
    public static void applyPreferences(Context ctx, JSONObject args) {
        SharedPreferences.Editor prefs =
                ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();
        // Only keys present in args are written, so absent toggles keep their stored value;
        // optBoolean stores false for any value that is neither a boolean nor the string "true".
        for (String key : new String[]{"weekly", "calculations", "navigation"})
            if (args.has(key)) prefs.putBoolean(key, args.optBoolean(key));
        // apply() updates the in-memory preferences at once and writes to disk later, so the reads
        // below and in scheduleWeeklyJob already see the new values.
        prefs.apply();
        scheduleWeeklyJob(ctx);
        if (!ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                .getBoolean("navigation", true)) {
            // Navigation off clears the running flag, deletes the saved route file and asks the
            // service to stop; every call with navigation stored as off repeats this, even if
            // nothing was running.
            BackgroundTravelService.navigationActive = false;
            BackgroundTravelService.routeFile(ctx).delete();
            BackgroundTravelService.startAction(ctx, "btp.STOP_NAV", null);
        }
        if (!ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                .getBoolean("calculations", true)) {
            BackgroundTravelService.startAction(ctx, "btp.STOP_JOB", null);
        }
    }

    /** The prompt gate is only knowable on this side of the bridge. */
    public static JSONObject getNotificationSettings(Context ctx) {
        try {
            // "supported" is always true here, the toggles use the same true defaults as the rest
            // of this class, and the checked JSONException is rethrown unchecked.
            return new JSONObject()
                    .put("supported", true)
                    .put("granted", canPostNotifications(ctx))
                    .put("weekly", ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                            .getBoolean("weekly", true))
                    .put("calculations", ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                            .getBoolean("calculations", true))
                    .put("navigation", ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE)
                            .getBoolean("navigation", true))
                    .put("navigationRunning", BackgroundTravelService.navigationActive);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /** Begins a trace section; names longer than 127 characters are cut to 127. */
    public static void beginTrace(String name) {
        // Trace.beginSection rejects names over 127 characters, so a 200-character name is traced
        // as its first 127.
        Trace.beginSection(name.length() > 127 ? name.substring(0, 127) : name);
    }

    /**
     * Tag for app tracing.
     * <p>Undocumented constant from the Trace class.</p>
     */
    public static long appTraceTag;

    /**
     * Cached handle for Trace.isTagEnabled(long); null until isTracing first resolves it below API
     * 29.
     */
    public static Method isTagEnabledMethod;

    public static boolean ready = false;

    public static Method cachedMethod;

    /**
     * Subclasses supply these five operations; SharedExecutor overrides each one to throw.
     */
    public abstract boolean replaceEntry(ResolvableFuture target, FutureListener entry);

    public abstract boolean compareAndSetValue(ResolvableFuture target, Object expected, Object update);

    public abstract boolean compareAndSetNode(ResolvableFuture target, FutureWaiter expected, FutureWaiter update);

    public abstract void setNext(FutureWaiter node, FutureWaiter next);

    public abstract void setThread(FutureWaiter node, Thread thread);
}
