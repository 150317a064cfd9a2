/*
 * The WebView provider boundary of one WebView.
 */
package webview;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class ProviderWrapper {
    public final WebViewProviderBoundaryInterface boundary;

    public ProviderWrapper(WebViewProviderBoundaryInterface boundary) { this.boundary = boundary; }
}
