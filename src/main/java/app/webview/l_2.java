/*
 * Holds the report of the WebView's features.
 */
package app.webview;

public final class l_2 {
    public static final u.b_2 a = WebFeatures.REPORT;
}
