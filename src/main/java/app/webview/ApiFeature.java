/*
 * A named WebView feature. Every instance is kept in values, so features can be looked up by name;
 * a feature is supported when the SDK has it or the WebView reports it.
 */
package app.webview;

import java.util.HashSet;
import java.util.Set;

public abstract class ApiFeature implements ConditionallySupportedFeature {
    public static final Set<ApiFeature> values = new HashSet<>();
    /** The public name that AppHelper.isFeatureEnabled matches. */
    public final String publicName;
    /** The name the WebView reports. */
    public final String webViewName;

    public ApiFeature(String publicName, String webViewName) {
        this.publicName = publicName;
        this.webViewName = webViewName;
        values.add(this);
    }

    public abstract boolean isSupportedByFramework();

    public boolean isSupportedByWebView() { return FeatureReportHolder.REPORT.reports(webViewName); }

    @Override
    public boolean isSupported() { return isSupportedByFramework() || isSupportedByWebView(); }
}
