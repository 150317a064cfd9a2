/*
 * Decides whether algorithmic darkening can be used. The SDK check requires API 33 or newer, and
 * on devices below API 29 the combined check also requires the installed WebView package's leading
 * version number to be at least 105.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import compat.StartupState;

public final class AlgorithmicDarkeningFeature extends WebFeature {
    public final Pattern versionPattern;

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        this.versionPattern = Pattern.compile("\\A\\d+");
    }

    @Override
    public final boolean isSupportedBySdk() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isSupported() {
        boolean isSupported = super.isSupported();
        if (isSupported) {
            if (Build.VERSION.SDK_INT < 29) {
                // Reads the shared startup flag, which loads its class.
                boolean initialized = StartupState.initialized;
                PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
                if (currentWebViewPackage == null) {
                    return false;
                }
                Matcher matcher = this.versionPattern.matcher(currentWebViewPackage.versionName);
                // Example: versionName "104.0.5112.97" yields 104 and fails, "105.1" passes, and a
                // name without leading digits fails find().
                return matcher.find() && Integer.parseInt(currentWebViewPackage.versionName.substring(matcher.start(), matcher.end())) >= 105;
            }
            return isSupported;
        }
        return isSupported;
    }
}
