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

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;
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
    public final void onResultReceived(int code, Object data) {
        // Maps the installer result code to a name used only in the log message; code 9 and any
        // other unlisted code get an empty string.
        String name;
        switch (code) {
            case 1:
                name = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                name = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                name = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                name = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                name = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                name = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                name = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                name = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                name = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                name = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                name = "";
                break;
        }
        // Only codes 6, 7 and 8 cast obj to Throwable and log it as an error; every code, logged
        // or not, is still stored as the receiver's result code.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", name, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.mBoundaryInterface).setResultCode(code);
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
     * isMainFrame is the main-frame flag and replyProxyHandler the reply proxy; both the message
     * and the proxy arrive as raw handlers and are cast before use.
     */
    @Override
    public final void onPostMessage(WebView webView, InvocationHandler messageHandler, Uri uri, boolean isMainFrame, InvocationHandler replyProxyHandler) {
        MessagePayload payload;
        WebMessageBoundaryInterface webMessage = (WebMessageBoundaryInterface) AppHelper.createProxy(WebMessageBoundaryInterface.class, messageHandler);
        InvocationHandler[] ports = webMessage.getPorts();
        BoundaryAdapter[] portAdapters = new BoundaryAdapter[ports.length];
        // Each transferred port is wrapped in its own BoundaryAdapter whose delegate is the cast
        // port boundary.
        for (int i = 0; i < ports.length; i++) {
            BoundaryAdapter boundaryAdapter = new BoundaryAdapter();
            boundaryAdapter.mBoundaryInterface = (WebMessagePortBoundaryInterface) AppHelper.createProxy(WebMessagePortBoundaryInterface.class, ports[i]);
            portAdapters[i] = boundaryAdapter;
        }
        // With typed payload support, type 0 is read as a string and type 1 as an array buffer,
        // and any other type leaves payload null so the message is dropped; without that support
        // only string data from getData is available.
        if (WebFeatures.MESSAGE_PAYLOAD.isSupported()) {
            WebMessagePayloadBoundaryInterface messagePayload = (WebMessagePayloadBoundaryInterface) AppHelper.createProxy(WebMessagePayloadBoundaryInterface.class, webMessage.getMessagePayload());
            int type = messagePayload.getType();
            if (type != 0) {
                if (type == 1) {
                    payload = new MessagePayload(messagePayload.getAsArrayBuffer());
                } else {
                    payload = null;
                }
            } else {
                payload = new MessagePayload(messagePayload.getAsString());
            }
        } else {
            payload = new MessagePayload(webMessage.getData());
        }
        if (payload == null) {
            return;
        }
        JsReplyProxyBoundaryInterface jsReplyProxy = (JsReplyProxyBoundaryInterface) AppHelper.createProxy(JsReplyProxyBoundaryInterface.class, replyProxyHandler);
        // The proxy is asked for its peer, and a ReplyProxy wrapping the proxy is built if it
        // has none; every reply below goes through this peer.
        ReplyProxy reply = (ReplyProxy) jsReplyProxy.getOrCreatePeer(() -> new ReplyProxy(jsReplyProxy));
        MainActivity mainActivity = ((ActivityHolder) this.mBoundaryInterface).activity;
        // Nothing is answered unless the message is from the main frame, its origin passes
        // isSiteUri and the WebView's current URL passes isAppUrl; a null current URL is checked
        // as the built-in fallback address.
        if (!isMainFrame || !OfflineTileStore.isSiteUri(uri) || !OfflineTileStore.isAppUrl(Uri.parse(webView.getUrl() == null ? "https://maps-app.example/app/" : webView.getUrl()))) {
            return;
        }
        int payloadType = payload.type;
        String text = payload.text;
        if (payloadType == 0) {
            // Missing text, or text longer than 21,000,000 characters, is dropped with no reply at
            // all.
            if (text == null || text.length() > 21000000) {
                return;
            }
            // Starts empty so that the failure reply at the end can still be sent when JSON
            // parsing or the id lookup throws; that reply then carries an empty id.
            String id = "";
            try {
                JSONObject request = new JSONObject(text);
                id = request.getString("id");
                // The id must be 1 to 12 digits: "42" passes, while "4a" or a 13-digit id returns
                // silently without a reply.
                if (!id.matches("[0-9]{1,12}")) {
                    return;
                }
                String action = request.getString("action");
                // Any lang starting with "it", such as "it-IT", is stored as "it"; every other
                // value, including an empty one, is stored as "en".
                if (request.has("lang")) {
                    mainActivity.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putString("lang", request.optString("lang").startsWith("it") ? "it" : "en").apply();
                }
                switch (action) {
                    case "saveFile": {
                        String name = request.getString("name");
                        // Example: "route_1.gpx" passes, "my route.gpx" fails on the space and
                        // "a.pdf" on the extension; the exception lands in the catch below and
                        // produces the failure reply.
                        if (!name.matches("[A-Za-z0-9_-]{1,100}\\.(gpx|geojson|json|txt|html)")) {
                            throw new IllegalArgumentException("name");
                        }
                        String content = request.getString("text");
                        if (content.length() > 20000000) {
                            throw new IllegalArgumentException("size");
                        }
                        // Only one document request may be pending at a time.
                        if (mainActivity.pendingReply != null) {
                            mainActivity.postReply(reply, id, null, mainActivity.getString(R.string.action_busy), 2);
                            return;
                        }
                        // Stored on the activity so the request outlives this call until the
                        // picker result for code 102 arrives; pendingText holds the file text.
                        mainActivity.pendingReply = reply;
                        mainActivity.requestId = id;
                        mainActivity.pendingRequestCode = 102;
                        mainActivity.pendingText = content;
                        // The MIME type follows the extension: .gpx, .html and .json get their own
                        // types, while .geojson (which does not end in ".json") and .txt fall back
                        // to text/plain.
                        mainActivity.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(name.endsWith(".gpx") ? "application/gpx+xml" : name.endsWith(".html") ? "text/html" : name.endsWith(".json") ? "application/json" : "text/plain").putExtra("android.intent.extra.TITLE", name), 102);
                        return;
                    }
                    case "notificationStatus":
                        mainActivity.postReply(reply, id, AppHelper.getNotificationSettings(mainActivity), null, 0);
                        return;
                    case "stopJobAlerts":
                        BackgroundTravelService.startAction(mainActivity, "btp.STOP_JOB", null);
                        mainActivity.postReply(reply, id, new JSONObject(), null, 0);
                        return;
                    case "stopSpeech": {
                        TextToSpeech textToSpeech = mainActivity.tts;
                        if (textToSpeech != null) {
                            textToSpeech.stop();
                        }
                        mainActivity.postReply(reply, id, new JSONObject(), null, 0);
                        return;
                    }
                    case "status":
                        mainActivity.postReply(reply, id, new JSONObject().put("map", mainActivity.offlineTiles.getInfo()).put("version", "2.1.4"), null, 0);
                        return;
                    case "notificationSettings":
                        AppHelper.applyPreferences(mainActivity, request);
                        // Preferences are applied first; only when weekly is true does the reply
                        // wait for the notification permission flow, otherwise replyWithInfo
                        // answers at once.
                        if (request.optBoolean("weekly")) {
                            mainActivity.runWithNotificationPermission(new StatusUpdateTask(mainActivity, reply, id, 0));
                            return;
                        }
                        mainActivity.replyWithInfo(reply, id);
                        return;
                    case "startNavigation": {
                        // When the navigation preference is off (it defaults to on), the reply is
                        // started=false and the track is never read.
                        if (!mainActivity.getSharedPreferences("notifications", Context.MODE_PRIVATE).getBoolean("navigation", true)) {
                            mainActivity.postReply(reply, id, new JSONObject().put("started", false), null, 0);
                            return;
                        }
                        JSONObject track = request.getJSONObject("track");
                        // The Route is discarded; building it lets any exception it throws reach
                        // the failure reply before navigationRequest changes.
                        new Route(track);
                        // The counter is incremented and the new value, e.g. 8 after 7, is handed
                        // to NavigationStarter; stopNavigation increments the same counter, so any
                        // later start or stop moves it past the value this starter holds.
                        long navigationRequest = mainActivity.navigationRequest + 1;
                        mainActivity.navigationRequest = navigationRequest;
                        mainActivity.runWithNotificationPermission(new NavigationStarter(mainActivity, navigationRequest, reply, id, track, 1));
                        return;
                    }
                    case "stopNavigation": {
                        mainActivity.navigationRequest++;
                        // The flag is cleared and the route file deleted before the service is
                        // told to stop, so updateNavigation and navigationSnapshot treat
                        // navigation as inactive from here on.
                        BackgroundTravelService.navigationActive = false;
                        BackgroundTravelService.routeFile(mainActivity).delete();
                        BackgroundTravelService.startAction(mainActivity, "btp.STOP_NAV", null);
                        mainActivity.postReply(reply, id, new JSONObject(), null, 0);
                        return;
                    }
                    case "importMap":
                        // Shares the single pending slot with saveFile, so an open save dialog
                        // makes import answer busy and the other way round.
                        if (mainActivity.pendingReply != null) {
                            mainActivity.postReply(reply, id, null, mainActivity.getString(R.string.action_busy), 2);
                            return;
                        }
                        mainActivity.pendingReply = reply;
                        mainActivity.requestId = id;
                        mainActivity.pendingRequestCode = 103;
                        mainActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"), 103);
                        return;
                    case "wake":
                        // A missing enabled counts as false and clears the window flag.
                        if (request.optBoolean("enabled")) {
                            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        mainActivity.postReply(reply, id, new JSONObject(), null, 0);
                        return;
                    case "print": {
                        String html = request.getString("html");
                        if (html.length() > 20000000) {
                            throw new IllegalArgumentException("size");
                        }
                        // The HTML goes into a new WebView with scripts, file access and network
                        // loads turned off; the reply is sent right away, before the page has
                        // finished loading.
                        WebView printView = new WebView(mainActivity);
                        printView.getSettings().setJavaScriptEnabled(false);
                        printView.getSettings().setAllowFileAccess(false);
                        printView.getSettings().setBlockNetworkLoads(true);
                        printView.setWebViewClient(new AppWebViewClient(mainActivity, 1));
                        printView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                        mainActivity.postReply(reply, id, new JSONObject(), null, 0);
                        return;
                    }
                    case "speak":
                        mainActivity.speak(request.optString("text"), request.optString("lang", "en"));
                        mainActivity.postReply(reply, id, new JSONObject(), null, 0);
                        return;
                    case "notificationPermission":
                        mainActivity.runWithNotificationPermission(new StatusUpdateTask(mainActivity, reply, id, 1));
                        return;
                    case "watchJob":
                        // The job id and its kind (default "route") are validated first, so an
                        // invalid job fails even when calculation alerts are turned off.
                        if (!BackgroundTravelService.isValidJob(request.getString("jobId"), request.optString("kind", "route"))) {
                            throw new IllegalArgumentException("job");
                        }
                        if (!mainActivity.getSharedPreferences("notifications", Context.MODE_PRIVATE).getBoolean("calculations", true)) {
                            mainActivity.postReply(reply, id, new JSONObject().put("started", false), null, 0);
                            return;
                        }
                        mainActivity.runWithNotificationPermission(new JobWatchStarter(mainActivity, request, reply, id));
                        return;
                    case "updateNavigation":
                        // When navigation is inactive the track is neither read nor saved, yet the
                        // reply still reports success.
                        if (BackgroundTravelService.navigationActive) {
                            BackgroundTravelService.saveRoute(mainActivity, request.getJSONObject("track"));
                            BackgroundTravelService.startAction(mainActivity, "btp.UPDATE_NAV", null);
                        }
                        mainActivity.postReply(reply, id, new JSONObject(), null, 0);
                        return;
                    case "removeMap":
                        mainActivity.offlineTiles.clear();
                        mainActivity.postReply(reply, id, mainActivity.offlineTiles.getInfo(), null, 0);
                        return;
                    case "notificationSystemSettings":
                        mainActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName()));
                        mainActivity.replyWithInfo(reply, id);
                        return;
                    case "navigationSnapshot":
                        // Only when navigation is active and the route file exists is the file
                        // read, with 12,000,000 as the limit passed to readLimitedString, then
                        // parsed and marked active; otherwise the reply is active=false.
                        mainActivity.postReply(reply, id, BackgroundTravelService.navigationActive && BackgroundTravelService.routeFile(mainActivity).isFile() ? new JSONObject(BackgroundTravelService.readLimitedString(new FileInputStream(BackgroundTravelService.routeFile(mainActivity)), 12000000)).put("active", true) : new JSONObject().put("active", false), null, 0);
                        return;
                    case "location":
                        // Defaults to a 15000 timeout and a maximumAge of 0; LocationReply answers
                        // once the helper delivers a result.
                        mainActivity.locationHelper.requestUpdates(request.optInt("timeout", 15000), request.optInt("maximumAge", 0), new LocationReply(mainActivity, reply, id));
                        return;
                }
                // An action string that matches no case gets the unknown-action reply with status
                // 2, while a missing action throws in getString and gets the failure reply
                // instead.
                mainActivity.postReply(reply, id, null, mainActivity.getString(R.string.action_unknown), 2);
                return;
            } catch (Exception unused) {
            }
            // Any exception from parsing, validation or a handler ends here; if this request had
            // already claimed the pending slot, for example when starting the picker throws, the
            // slot is released so later document requests are not refused as busy.
            mainActivity.postReply(reply, id, null, mainActivity.getString(R.string.action_failed), 2);
            if (mainActivity.pendingReply == reply) {
                mainActivity.pendingReply = null;
                mainActivity.requestId = null;
                mainActivity.pendingText = null;
                mainActivity.pendingRequestCode = 0;
                return;
            }
            return;
        }
        // Reached only when payload.type is not 0, so non-text payloads end in an
        // IllegalStateException instead of a reply.
        throw new IllegalStateException("Wrong data accessor type detected. " + (payloadType != 0 ? payloadType != 1 ? "Unknown" : "ArrayBuffer" : "String") + " expected, but got " + "String");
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
