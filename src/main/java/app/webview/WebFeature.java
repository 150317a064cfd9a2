/*
 * A feature that no SDK version offers by itself unless a subclass says so; otherwise only the
 * WebView can report it.
 */
package app.webview;

public class WebFeature extends u.c_2 {
    public WebFeature(String publicName, String webViewName) {
        super(publicName, webViewName);
    }

    public boolean isSupportedBySdk() { return false; }

    @Override
    public final boolean a() { return isSupportedBySdk(); }
}
