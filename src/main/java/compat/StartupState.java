/*
 * Set once the WebView's provider factory has been loaded.
 */
package compat;

public final class StartupState {
    public static volatile boolean initialized;
}
