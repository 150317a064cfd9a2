/*
 * Stand-in for the System WebView's support-library glue, which the real WebView APK supplies.
 * It reports the features in FEATURES, keeps each WebView's message listeners with their allowed
 * origins, delivers a page message only from an allowed origin, and records the app's replies in
 * REPLIES. Calls arrive as InvocationHandlers, as from the real glue.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    public static final List<String> FEATURES = new ArrayList<>(Arrays.asList("WEB_MESSAGE_LISTENER"));
    public static final List<String> REPLIES = new ArrayList<>();
    public static boolean multiProcess;
    static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();

    public static InvocationHandler createWebViewProviderFactory() { return handler(new Factory()); }

    /** Sends a message from the main frame of the page the WebView shows, as its script would. */
    public static void postMessage(WebView view, String json) {
        Uri url = Uri.parse(view.getUrl());
        postMessage(view, url.getScheme() + "://" + url.getAuthority(), true, json);
    }

    /** Sends a message from a frame of the given origin; listeners that do not allow it miss it. */
    public static void postMessage(WebView view, String origin, boolean mainFrame, String json) {
        for (Listener listener : new ArrayList<>(LISTENERS.getOrDefault(view, List.of()))) {
            if (!listener.origins.contains(origin) && !listener.origins.contains("*")) continue;
            try {
                Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                        WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
                listener.handler.invoke(null, onPostMessage, new Object[]{view, handler(new Message(json)), Uri.parse(origin), mainFrame, handler(listener.reply)});
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls the same-named public method of the target, as the glue's objects answer. */
    static InvocationHandler handler(Object target) {
        return (proxy, method, args) -> {
            try {
                return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        };
    }

    public static final class Factory {
        public String[] getSupportedFeatures() { return FEATURES.toArray(new String[0]); }

        public InvocationHandler createWebView(WebView view) { return handler(new Provider(view)); }

        public InvocationHandler getStatics() { return handler(new Statics()); }
    }

    public static final class Statics {
        public boolean isMultiProcessEnabled() { return multiProcess; }
    }

    public static final class Provider {
        final WebView view;

        Provider(WebView view) { this.view = view; }

        public void addWebMessageListener(String name, String[] origins, InvocationHandler listener) {
            LISTENERS.computeIfAbsent(view, v -> new ArrayList<>()).add(new Listener(Arrays.asList(origins), listener));
        }

        public void removeWebMessageListener(String name) { LISTENERS.remove(view); }
    }

    static final class Listener {
        final List<String> origins;
        final InvocationHandler handler;
        final ReplyProxy reply = new ReplyProxy();

        Listener(List<String> origins, InvocationHandler handler) {
            this.origins = origins;
            this.handler = handler;
        }
    }

    public static final class ReplyProxy {
        Object peer;

        public void postMessage(String message) { REPLIES.add(message); }

        public Object getOrCreatePeer(Callable<Object> creator) throws Exception {
            if (peer == null) peer = creator.call();
            return peer;
        }
    }

    public static final class Message {
        final String data;

        Message(String data) { this.data = data; }

        public String getData() { return data; }

        public InvocationHandler[] getPorts() { return new InvocationHandler[0]; }

        public InvocationHandler getMessagePayload() { return handler(this); }

        public int getType() { return 0; }

        public String getAsString() { return data; }

        public String[] getSupportedFeatures() { return new String[0]; }
    }
}
