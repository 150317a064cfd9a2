/*
 * The features the loaded WebView reports through its provider factory.
 */
package u;

import app.webview.ProviderFactoryHolder;

import java.util.Arrays;

public final class b_2 {
    public boolean a(String webViewName) {
        return Arrays.asList(ProviderFactoryHolder.factory.getWebViewFeatures()).contains(webViewName);
    }
}
