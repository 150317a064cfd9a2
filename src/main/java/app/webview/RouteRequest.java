/*
 * The page's reply channel for one message.
 */
package app.webview;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class RouteRequest {
    public final JsReplyProxyBoundaryInterface boundary;

    public RouteRequest(JsReplyProxyBoundaryInterface boundary) { this.boundary = boundary; }
}
