/*
 * A delegate whose methods ProxyHandler calls for a proxy of a boundary interface.
 */
package app.webview;

public interface ProxyDelegate {
}
