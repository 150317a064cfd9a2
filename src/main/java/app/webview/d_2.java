/*
 * A feature that can tell whether it is supported.
 */
package app.webview;

public interface d_2 {
    boolean isSupported();
}
