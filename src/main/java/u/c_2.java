/*
 * A named WebView feature. Every instance is kept in c, so features can be looked up by name; a
 * feature is supported when the SDK has it (a) or the WebView reports it (b).
 */
package u;

import app.webview.d_2;
import app.webview.l_2;

import java.util.HashSet;
import java.util.Set;

public abstract class c_2 implements d_2 {
    public static final Set<c_2> c = new HashSet<>();
    /** The public name that AppHelper.isFeatureEnabled matches. */
    public final String a;
    /** The name the WebView reports. */
    public final String b;

    public c_2(String publicName, String webViewName) {
        a = publicName;
        b = webViewName;
        c.add(this);
    }

    public abstract boolean a();

    public boolean b() { return l_2.a.a(b); }

    @Override
    public boolean isSupported() { return a() || b(); }
}
