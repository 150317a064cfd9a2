/*
 * The provider factory of the loaded WebView, made once on first use.
 */
package app.webview;

import app.support.AppHelper;

import compat.StartupState;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class ProviderFactoryHolder {
    public static final ProviderFactory factory;

    static {
        try {
            factory = new BoundaryAdapter(AppHelper.createProxy(WebViewProviderFactoryBoundaryInterface.class, AppHelper.loadWebViewFactory()));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        StartupState.initialized = true;
    }
}
