/*
 * Stand-in for the host's WebView class loader: Robolectric's WebView has none, so this shadow
 * hands out the loader that holds the glue stand-in beside it.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewLoader extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() { return SupportLibReflectionUtil.class.getClassLoader(); }
}
