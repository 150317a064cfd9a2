/*
 * Holds the report of the WebView's features. Reading it first loads WebFeatures, which registers
 * every feature that AppHelper.isFeatureEnabled looks up by name.
 */
package app.webview;

public final class FeatureReportHolder {
    public static final FeatureReport REPORT = WebFeatures.REPORT;
}
