/*
 * A feature that can tell whether it is supported.
 */
package app.webview;

public interface ConditionallySupportedFeature {
    boolean isSupported();
}
