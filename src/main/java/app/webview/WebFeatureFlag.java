/*
 * A WebView feature of the given kind; kind 2 is one that only the WebView offers.
 */
package app.webview;

public class WebFeatureFlag extends WebFeature {
    public final int kind;

    public WebFeatureFlag(String publicName, String webViewName, int kind) {
        super(publicName, webViewName);
        this.kind = kind;
    }
}
