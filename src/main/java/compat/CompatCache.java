/*
 * One provider wrapper per WebView, kept while the view lives.
 */
package compat;

import java.util.WeakHashMap;

public final class CompatCache {
    public static boolean enabled = true;
    public static final WeakHashMap<Object, Object> providers = new WeakHashMap<>();
}
