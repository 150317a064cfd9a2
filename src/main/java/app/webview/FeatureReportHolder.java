/*
 * Holds the report of the WebView's features.
 */
package app.webview;

public final class FeatureReportHolder {
    public static final FeatureReport REPORT = WebFeatures.REPORT;
}
