/*
 * Receives the outcome of the location request started by NavigationStarter and turns it into a
 * kind 0 NavigationStarter with the same request id, callback, provider and options.
 */
package app.geo;

import com.fenvafen.biketourplanner.MainActivity;

import app.webview.ReplyProxy;

import org.json.JSONObject;

/** Riceve la posizione corrente e poi avvia la navigazione. */
public final class RouteStartCallback implements ResultCallback {
  public final MainActivity activity;
  public final long requestId;
  public final ReplyProxy callback;
  public final String provider;
  public final JSONObject options;

  public RouteStartCallback(MainActivity activity, long requestId, ReplyProxy callback, String provider, JSONObject options) {
    this.activity = activity;
    this.requestId = requestId;
    this.callback = callback;
    this.provider = provider;
    this.options = options;
  }

  @Override
  public void onResult(JSONObject coords, String error, int code) {
    // The coordinates, error and code are ignored, because kind 0 checks the request id,
    // permission and foreground state again itself. In the background, the start waits in
    // deferredTasks instead of running now.
    NavigationStarter start = new NavigationStarter(activity, requestId, callback, provider, options, 0);
    if (MainActivity.appInForeground) start.run(); else activity.deferredTasks.add(start);
  }
}
