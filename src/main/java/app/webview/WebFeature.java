/*
 * A feature that no SDK version offers by itself unless a subclass says so; otherwise only the
 * WebView can report it.
 */
package app.webview;

public class WebFeature extends ApiFeature {
    public WebFeature(String publicName, String webViewName) {
        super(publicName, webViewName);
    }

    public boolean isSupportedBySdk() { return false; }

    @Override
    public final boolean isSupportedByFramework() { return isSupportedBySdk(); }
}
