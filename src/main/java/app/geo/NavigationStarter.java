/*
 * Starts navigation in two stages chosen by kind. Any nonzero kind asks locationHelper for a fresh
 * fix through a RouteStartCallback. That callback's result builds kind 0, which saves the route
 * options and starts the travel service. Each failed check answers replyStarted with false.
 */
package app.geo;

import com.fenvafen.biketourplanner.BackgroundTravelService;
import com.fenvafen.biketourplanner.MainActivity;

import app.support.AppHelper;
import app.webview.ReplyProxy;

import org.json.JSONObject;

public final class NavigationStarter implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final long requestId;
  public final ReplyProxy callback;
  public final String provider;
  public final JSONObject options;

  public NavigationStarter(MainActivity activity, long requestId, ReplyProxy callback, String provider, JSONObject options, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.requestId = requestId;
    this.callback = callback;
    this.provider = provider;
    this.options = options;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> {
        // requestId must still equal navigationRequest, so a newer request made in the meantime
        // makes this one reply false. Permission and foreground state are checked again because
        // time has passed while waiting for the fix.
        if (requestId == activity.navigationRequest && activity.locationHelper.hasLocationPermission() && MainActivity.appInForeground) {
          try {
            // The route is saved before the START_NAV action is sent. An exception from either
            // step replies false instead of true.
            BackgroundTravelService.saveRoute(activity, options);
            BackgroundTravelService.startAction(activity, "btp.START_NAV", null);
            activity.replyStarted(callback, provider, true);
          } catch (Exception ignored) { activity.replyStarted(callback, provider, false); }
        } else activity.replyStarted(callback, provider, false);
      }
      default -> {
        // Chiede prima una posizione aggiornata, poi avvia la navigazione
        if (requestId == activity.navigationRequest && AppHelper.isLocationEnabled(activity)) {
          // Only the latest request whose location setting is enabled asks for a fix. The request
          // id carried into RouteStartCallback is checked again when the fix returns.
          activity.locationHelper.requestUpdates(1000, 0, new RouteStartCallback(activity, requestId, callback, provider, options));
        } else activity.replyStarted(callback, provider, false);
      }
    }
  }
}
