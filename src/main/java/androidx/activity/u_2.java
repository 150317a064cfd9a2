/*
 * Back dispatcher: keeps the registered callbacks; back goes to the newest one whose WebView can
 * go back, and otherwise to the platform default.
 */
package androidx.activity;

import android.webkit.WebView;

import app.geo.CallbackRegistry;

import java.util.ArrayList;

public final class u_2 {
    public final ArrayList<CallbackRegistry> callbacks = new ArrayList<>();

    public void a(m_2 activity, CallbackRegistry registry) {
        registry.dispatcher = activity.q;
        callbacks.add(registry);
    }

    /** Returns true when a registered callback handled back. */
    public boolean a() {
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
