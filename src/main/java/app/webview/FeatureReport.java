/*
 * The features the loaded WebView reports through its provider factory.
 */
package app.webview;

import java.util.Arrays;

public final class FeatureReport {
    public boolean reports(String webViewName) {
        return Arrays.asList(ProviderFactoryHolder.factory.getWebViewFeatures()).contains(webViewName);
    }
}
