/*
 * Reports support for WebView process-related flags. Mode 0 requires the base check and the
 * MULTI_PROCESS flag, then asks the provider factory's statics whether multi-process is enabled.
 * Any other mode requires the MULTI_PROFILE flag before deferring to the base check.
 */
package app.webview;

import compat.StartupState;
import app.support.AppHelper;

public final class MultiProcessFeature extends WebFeatureFlag {
    public final int mode;

    public MultiProcessFeature(String publicName, String webViewName, int mode) {
        // The base class always receives 2, whatever the arguments; only mode is kept.
        super(publicName, webViewName, 2);
        this.mode = mode;
    }

    @Override
    public final boolean isSupported() {
        boolean supported = false;
        switch (this.mode) {
            case 0:
                if (super.isSupported() && AppHelper.isFeatureEnabled("MULTI_PROCESS")) {
                    // Reads the shared startup flag, which loads its class.
                    boolean initialized = StartupState.initialized;
                    // Throws instead of returning false when MULTI_PROCESS is unsupported, even
                    // after the earlier checks have passed.
                    if (!WebFeatures.MULTI_PROCESS.isSupported()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    supported = ProviderFactoryHolder.factory.getStatics().isMultiProcessEnabled();
                }
                return supported;
            default:
                return AppHelper.isFeatureEnabled("MULTI_PROFILE") ? super.isSupported() : supported;
        }
    }
}
