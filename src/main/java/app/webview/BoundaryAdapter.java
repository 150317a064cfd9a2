/*
 * Adapts one untyped delegate, mBoundaryInterface, to several roles by casting it to whatever type
 * the called method needs, so each instance only works for the methods that match what it was
 * built with. As a provider factory it forwards feature, WebView and statics queries. As a profile
 * install listener it logs failures and stores the result code. As a web message listener it
 * decodes a page's message, checks its frame and origin, and dispatches a JSON request by its
 * action to the activity held in the delegate, answering through a reply peer tied to the reply
 * proxy.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.WebView;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.BackgroundTravelService;
import com.fenvafen.biketourplanner.MainActivity;

import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import compat.MessagePayload;
import app.geo.ActivityHolder;
import app.geo.AppWebViewClient;
import geo.JobWatchStarter;
import geo.LocationReply;
import app.geo.NavigationStarter;
import app.geo.OfflineTileStore;
import app.geo.Route;
import app.geo.StatusUpdateTask;
import profile.ResultListener;
import app.support.AppHelper;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONObject;

/**
 * Implements three unrelated interfaces over a single field, so calling a method whose explicit
 * cast does not match the delegate's runtime type throws ClassCastException.
 */
public final class BoundaryAdapter implements WebMessageListenerBoundaryInterface, ResultListener, ProviderFactory, ProxyDelegate {
    /**
     * Its runtime type decides which methods can run: a factory boundary, a
     * ProfileInstallReceiver, an ActivityHolder, a message port boundary, or a collection from the
     * int constructor.
     */
    public Object mBoundaryInterface;

    public BoundaryAdapter(Object boundaryInterface) {
        this.mBoundaryInterface = boundaryInterface;
    }

    /**
     * Returns the features reported by the underlying provider factory, unlike
     * getSupportedFeatures, which lists what this listener itself declares.
     */
    @Override
    public final String[] getWebViewFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.mBoundaryInterface).getSupportedFeatures();
    }

    @Override
    public final void onResultReceived(int i, Object obj) {
        // Maps the installer result code to a name used only in the log message; code 9 and any
        // other unlisted code get an empty string.
        String str;
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                str = "";
                break;
        }
        // Only codes 6, 7 and 8 cast obj to Throwable and log it as an error; every code, logged
        // or not, is still stored as the receiver's result code.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        }
        ((ProfileInstallReceiver) this.mBoundaryInterface).setResultCode(i);
    }

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The factory returns a raw object, which AppHelper.createProxy turns into the typed WebView
        // provider boundary.
        return (WebViewProviderBoundaryInterface) AppHelper.createProxy(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.mBoundaryInterface).createWebView(webView));
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) AppHelper.createProxy(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.mBoundaryInterface).getStatics());
    }

    @Override
    public final String[] getSupportedFeatures() {
        // Declares the message types this listener accepts: string and array buffer.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * z is the main-frame flag and invocationHandler2 the reply proxy; both the message and the
     * proxy arrive as raw handlers and are cast before use.
     */
    @Override
    public final void onPostMessage(WebView webView, InvocationHandler invocationHandler, Uri uri, boolean z, InvocationHandler invocationHandler2) {
        MessagePayload payload;
        WebMessageBoundaryInterface webMessage = (WebMessageBoundaryInterface) AppHelper.createProxy(WebMessageBoundaryInterface.class, invocationHandler);
        InvocationHandler[] ports = webMessage.getPorts();
        BoundaryAdapter[] boundaryAdapterArr = new BoundaryAdapter[ports.length];
        // Each transferred port is wrapped in its own BoundaryAdapter whose delegate is the cast
        // port boundary.
        for (int i = 0; i < ports.length; i++) {
            InvocationHandler invocationHandler3 = ports[i];
            BoundaryAdapter boundaryAdapter = new BoundaryAdapter();
            boundaryAdapter.mBoundaryInterface = (WebMessagePortBoundaryInterface) AppHelper.createProxy(WebMessagePortBoundaryInterface.class, invocationHandler3);
            boundaryAdapterArr[i] = boundaryAdapter;
        }
        // With typed payload support, type 0 is read as a string and type 1 as an array buffer,
        // and any other type leaves payload null so the message is dropped; without that support
        // only string data from getData is available.
        if (WebFeatures.MESSAGE_PAYLOAD.isSupported()) {
            WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface = (WebMessagePayloadBoundaryInterface) AppHelper.createProxy(WebMessagePayloadBoundaryInterface.class, webMessage.getMessagePayload());
            int type = webMessagePayloadBoundaryInterface.getType();
            if (type != 0) {
                if (type == 1) {
                    payload = new MessagePayload(webMessagePayloadBoundaryInterface.getAsArrayBuffer());
                } else {
                    payload = null;
                }
            } else {
                payload = new MessagePayload(webMessagePayloadBoundaryInterface.getAsString());
            }
        } else {
            payload = new MessagePayload(webMessage.getData());
        }
        if (payload == null) {
            return;
        }
        JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface = (JsReplyProxyBoundaryInterface) AppHelper.createProxy(JsReplyProxyBoundaryInterface.class, invocationHandler2);
        // The proxy is asked for its peer, and a ReplyProxy wrapping the proxy is built if it
        // has none; every reply below goes through this peer.
        ReplyProxy orCreatePeer = (ReplyProxy) jsReplyProxyBoundaryInterface.getOrCreatePeer(() -> new ReplyProxy(jsReplyProxyBoundaryInterface));
        MainActivity mainActivity = ((ActivityHolder) this.mBoundaryInterface).activity;
        boolean z2 = MainActivity.appInForeground;
        // Nothing is answered unless the message is from the main frame, its origin passes
        // isSiteUri and the WebView's current URL passes isAppUrl; a null current URL is checked
        // as the built-in fallback address.
        if (!z || !OfflineTileStore.isSiteUri(uri) || !OfflineTileStore.isAppUrl(Uri.parse(webView.getUrl() == null ? "https://maps-app.example/app/" : webView.getUrl()))) {
            return;
        }
        int i2 = payload.type;
        String str = payload.text;
        if (i2 == 0) {
            // Missing text, or text longer than 21,000,000 characters, is dropped with no reply at
            // all.
            if (str == null || str.length() > 21000000) {
                return;
            }
            // Starts empty so that the failure reply at the end can still be sent when JSON
            // parsing or the id lookup throws; that reply then carries an empty id.
            String string = "";
            try {
                JSONObject jSONObject = new JSONObject(str);
                string = jSONObject.getString("id");
                // The id must be 1 to 12 digits: "42" passes, while "4a" or a 13-digit id returns
                // silently without a reply.
                if (!string.matches("[0-9]{1,12}")) {
                    return;
                }
                String string2 = jSONObject.getString("action");
                // Any lang starting with "it", such as "it-IT", is stored as "it"; every other
                // value, including an empty one, is stored as "en".
                if (jSONObject.has("lang")) {
                    mainActivity.getSharedPreferences("notifications", 0).edit().putString("lang", jSONObject.optString("lang").startsWith("it") ? "it" : "en").apply();
                }
                switch (string2) {
                    case "saveFile": {
                        String string3 = jSONObject.getString("name");
                        // Example: "route_1.gpx" passes, "my route.gpx" fails on the space and
                        // "a.pdf" on the extension; the exception lands in the catch below and
                        // produces the failure reply.
                        if (!string3.matches("[A-Za-z0-9_-]{1,100}\\.(gpx|geojson|json|txt|html)")) {
                            throw new IllegalArgumentException("name");
                        }
                        String string4 = jSONObject.getString("text");
                        if (string4.length() > 20000000) {
                            throw new IllegalArgumentException("size");
                        }
                        // Only one document request may be pending at a time.
                        if (mainActivity.pendingReply != null) {
                            mainActivity.postReply(orCreatePeer, string, null, mainActivity.getString(R.string.action_busy), 2);
                            return;
                        }
                        // Stored on the activity so the request outlives this call until the
                        // picker result for code 102 arrives; pendingType here holds the file
                        // text, not a MIME type.
                        mainActivity.pendingReply = orCreatePeer;
                        mainActivity.requestId = string;
                        mainActivity.pendingRequestCode = 102;
                        mainActivity.pendingType = string4;
                        // The MIME type follows the extension: .gpx, .html and .json get their own
                        // types, while .geojson (which does not end in ".json") and .txt fall back
                        // to text/plain.
                        mainActivity.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(string3.endsWith(".gpx") ? "application/gpx+xml" : string3.endsWith(".html") ? "text/html" : string3.endsWith(".json") ? "application/json" : "text/plain").putExtra("android.intent.extra.TITLE", string3), 102);
                        return;
                    }
                    case "notificationStatus":
                        mainActivity.postReply(orCreatePeer, string, AppHelper.getNotificationSettings(mainActivity), null, 0);
                        return;
                    case "stopJobAlerts":
                        BackgroundTravelService.startAction(mainActivity, "btp.STOP_JOB", null);
                        mainActivity.postReply(orCreatePeer, string, new JSONObject(), null, 0);
                        return;
                    case "stopSpeech": {
                        TextToSpeech textToSpeech = mainActivity.tts;
                        if (textToSpeech != null) {
                            textToSpeech.stop();
                        }
                        mainActivity.postReply(orCreatePeer, string, new JSONObject(), null, 0);
                        return;
                    }
                    case "status":
                        mainActivity.postReply(orCreatePeer, string, new JSONObject().put("map", mainActivity.resources.getInfo()).put("version", "2.1.4"), null, 0);
                        return;
                    case "notificationSettings":
                        AppHelper.applyPreferences(mainActivity, jSONObject);
                        // Preferences are applied first; only when weekly is true does the reply
                        // wait for the notification permission flow, otherwise replyWithInfo
                        // answers at once.
                        if (jSONObject.optBoolean("weekly")) {
                            mainActivity.runWithNotificationPermission(new StatusUpdateTask(mainActivity, orCreatePeer, string, 0));
                            return;
                        }
                        mainActivity.replyWithInfo(orCreatePeer, string);
                        return;
                    case "startNavigation": {
                        // When the navigation preference is off (it defaults to on), the reply is
                        // started=false and the track is never read.
                        if (!mainActivity.getSharedPreferences("notifications", 0).getBoolean("navigation", true)) {
                            mainActivity.postReply(orCreatePeer, string, new JSONObject().put("started", false), null, 0);
                            return;
                        }
                        JSONObject jSONObject2 = jSONObject.getJSONObject("track");
                        // The Route is discarded; building it lets any exception it throws reach
                        // the failure reply before lastEventTime changes.
                        new Route(jSONObject2);
                        MainActivity mainActivity2 = mainActivity;
                        // The counter is incremented and the new value, e.g. 8 after 7, is handed
                        // to NavigationStarter; stopNavigation increments the same counter, so any
                        // later start or stop moves it past the value this starter holds.
                        long j = mainActivity2.lastEventTime + 1;
                        mainActivity2.lastEventTime = j;
                        mainActivity2.runWithNotificationPermission(new NavigationStarter(mainActivity2, j, orCreatePeer, string, jSONObject2, 1));
                        return;
                    }
                    case "stopNavigation": {
                        MainActivity mainActivity3 = mainActivity;
                        mainActivity3.lastEventTime++;
                        // The flag is cleared and the route file deleted before the service is
                        // told to stop, so updateNavigation and navigationSnapshot treat
                        // navigation as inactive from here on.
                        BackgroundTravelService.navigationActive = false;
                        BackgroundTravelService.routeFile(mainActivity3).delete();
                        BackgroundTravelService.startAction(mainActivity3, "btp.STOP_NAV", null);
                        mainActivity3.postReply(orCreatePeer, string, new JSONObject(), null, 0);
                        return;
                    }
                    case "importMap":
                        // Shares the single pending slot with saveFile, so an open save dialog
                        // makes import answer busy and the other way round.
                        if (mainActivity.pendingReply != null) {
                            mainActivity.postReply(orCreatePeer, string, null, mainActivity.getString(R.string.action_busy), 2);
                            return;
                        }
                        mainActivity.pendingReply = orCreatePeer;
                        mainActivity.requestId = string;
                        mainActivity.pendingRequestCode = 103;
                        mainActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"), 103);
                        return;
                    case "wake":
                        // A missing enabled counts as false and clears the window flag.
                        if (jSONObject.optBoolean("enabled")) {
                            mainActivity.getWindow().addFlags(128);
                        } else {
                            mainActivity.getWindow().clearFlags(128);
                        }
                        mainActivity.postReply(orCreatePeer, string, new JSONObject(), null, 0);
                        return;
                    case "print": {
                        String string5 = jSONObject.getString("html");
                        if (string5.length() > 20000000) {
                            throw new IllegalArgumentException("size");
                        }
                        // The HTML goes into a new WebView with scripts, file access and network
                        // loads turned off; the reply is sent right away, before the page has
                        // finished loading.
                        WebView webView2 = new WebView(mainActivity);
                        webView2.getSettings().setJavaScriptEnabled(false);
                        webView2.getSettings().setAllowFileAccess(false);
                        webView2.getSettings().setBlockNetworkLoads(true);
                        webView2.setWebViewClient(new AppWebViewClient(mainActivity, 1));
                        webView2.loadDataWithBaseURL(null, string5, "text/html", "UTF-8", null);
                        mainActivity.postReply(orCreatePeer, string, new JSONObject(), null, 0);
                        return;
                    }
                    case "speak":
                        mainActivity.speak(jSONObject.optString("text"), jSONObject.optString("lang", "en"));
                        mainActivity.postReply(orCreatePeer, string, new JSONObject(), null, 0);
                        return;
                    case "notificationPermission":
                        mainActivity.runWithNotificationPermission(new StatusUpdateTask(mainActivity, orCreatePeer, string, 1));
                        return;
                    case "watchJob":
                        // The job id and its kind (default "route") are validated first, so an
                        // invalid job fails even when calculation alerts are turned off.
                        if (!BackgroundTravelService.isValidJob(jSONObject.getString("jobId"), jSONObject.optString("kind", "route"))) {
                            throw new IllegalArgumentException("job");
                        }
                        if (!mainActivity.getSharedPreferences("notifications", 0).getBoolean("calculations", true)) {
                            mainActivity.postReply(orCreatePeer, string, new JSONObject().put("started", false), null, 0);
                            return;
                        }
                        mainActivity.runWithNotificationPermission(new JobWatchStarter(mainActivity, jSONObject, orCreatePeer, string));
                        return;
                    case "updateNavigation":
                        // When navigation is inactive the track is neither read nor saved, yet the
                        // reply still reports success.
                        if (BackgroundTravelService.navigationActive) {
                            BackgroundTravelService.saveRoute(mainActivity, jSONObject.getJSONObject("track"));
                            BackgroundTravelService.startAction(mainActivity, "btp.UPDATE_NAV", null);
                        }
                        mainActivity.postReply(orCreatePeer, string, new JSONObject(), null, 0);
                        return;
                    case "removeMap":
                        mainActivity.resources.clear();
                        mainActivity.postReply(orCreatePeer, string, mainActivity.resources.getInfo(), null, 0);
                        return;
                    case "notificationSystemSettings":
                        mainActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName()));
                        mainActivity.replyWithInfo(orCreatePeer, string);
                        return;
                    case "navigationSnapshot":
                        // Only when navigation is active and the route file exists is the file
                        // read, with 12,000,000 as the limit passed to readLimitedString, then
                        // parsed and marked active; otherwise the reply is active=false.
                        mainActivity.postReply(orCreatePeer, string, BackgroundTravelService.navigationActive && BackgroundTravelService.routeFile(mainActivity).isFile() ? new JSONObject(BackgroundTravelService.readLimitedString(new FileInputStream(BackgroundTravelService.routeFile(mainActivity)), 12000000)).put("active", true) : new JSONObject().put("active", false), null, 0);
                        return;
                    case "location":
                        // Defaults to a 15000 timeout and a maximumAge of 0; LocationReply answers
                        // once the helper delivers a result.
                        mainActivity.locationHelper.requestUpdates(jSONObject.optInt("timeout", 15000), jSONObject.optInt("maximumAge", 0), new LocationReply(mainActivity, orCreatePeer, string));
                        return;
                }
                // An action string that matches no case gets the unknown-action reply with status
                // 2, while a missing action throws in getString and gets the failure reply
                // instead.
                mainActivity.postReply(orCreatePeer, string, null, mainActivity.getString(R.string.action_unknown), 2);
                return;
            } catch (Exception unused) {
            }
            // Any exception from parsing, validation or a handler ends here; if this request had
            // already claimed the pending slot, for example when starting the picker throws, the
            // slot is released so later document requests are not refused as busy.
            mainActivity.postReply(orCreatePeer, string, null, mainActivity.getString(R.string.action_failed), 2);
            if (mainActivity.pendingReply == orCreatePeer) {
                mainActivity.pendingReply = null;
                mainActivity.requestId = null;
                mainActivity.pendingType = null;
                mainActivity.pendingRequestCode = 0;
                return;
            }
            return;
        }
        // Reached only when payload.type is not 0, so non-text payloads end in an
        // IllegalStateException instead of a reply.
        throw new IllegalStateException("Wrong data accessor type detected. " + (i2 != 0 ? i2 != 1 ? "Unknown" : "ArrayBuffer" : "String") + " expected, but got " + "String");
    }

    /**
     * Mode 2 stores a CopyOnWriteArrayList as the delegate; every other mode stores a
     * LinkedHashMap.
     */
    public BoundaryAdapter(int mode) {
        switch (mode) {
            case 2:
                this.mBoundaryInterface = new CopyOnWriteArrayList<>();
                new HashMap<>();
                return;
            default:
                this.mBoundaryInterface = new LinkedHashMap<>();
                return;
        }
    }

    /**
     * Leaves the delegate null, so it must be set before any method is called, as the port loop in
     * onPostMessage does.
     */
    public BoundaryAdapter() {
    }
}
