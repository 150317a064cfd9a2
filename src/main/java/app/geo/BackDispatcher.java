/*
 * Back dispatcher: keeps the registered callbacks; back goes to the newest one whose WebView can
 * go back, and otherwise to the platform default.
 */
package app.geo;

import android.webkit.WebView;

import java.util.ArrayList;

public final class BackDispatcher {
    public final ArrayList<BackCallback> callbacks = new ArrayList<>();

    public void addCallback(BackHandlingActivity activity, BackCallback callback) {
        callback.dispatcher = activity.backDispatcher;
        callbacks.add(callback);
    }

    /** Returns true when a registered callback handled back. */
    public boolean onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            WebView view = callbacks.get(i).activity.webView;
            if (view != null && view.canGoBack()) {
                view.goBack();
                return true;
            }
        }
        return false;
    }
}
