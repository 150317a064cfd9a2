/*
 * Delivers status updates either to the activity or to the background travel service. The
 * MainActivity constructor takes a kind from the caller, and kinds 0 and 1 both pass the callback
 * and id to replyWithInfo. The service constructor always sets kind 2, which applies a JSON progress
 * event to the service's current job. The shared context and payload fields are cast back to
 * whatever type each constructor stored.
 */
package app.geo;

import android.content.ContextWrapper;

import com.fenvafen.biketourplanner.BackgroundTravelService;
import com.fenvafen.biketourplanner.MainActivity;

import app.support.AppHelper;
import app.webview.ReplyProxy;

import java.util.Arrays;

import org.json.JSONObject;

public final class StatusUpdateTask implements Runnable {
  public final int kind;
  public final ContextWrapper context;
  public final String tag;
  public final Object payload;

  public StatusUpdateTask(BackgroundTravelService service, String id, JSONObject data) {
    kind = 2;
    context = service;
    tag = id;
    payload = data;
  }

  public StatusUpdateTask(MainActivity activity, ReplyProxy callback, String id, int kind) {
    this.kind = kind;
    context = activity;
    payload = callback;
    tag = id;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> {
        MainActivity activity = (MainActivity) context;
        activity.replyWithInfo((ReplyProxy) payload, tag);
      }
      case 1 -> {
        MainActivity activity = (MainActivity) context;
        activity.replyWithInfo((ReplyProxy) payload, tag);
      }
      default -> {
        BackgroundTravelService service = (BackgroundTravelService) context;
        JSONObject data = (JSONObject) payload;
        // Events whose id differs from the service's current jobId are dropped.
        if (tag.equals(service.jobId)) {
          String event = data.optString("status");
          // The statuses done, paused and cancelled end the job: done passes the completion field
          // (default "done"), and the other two pass the status itself. Any other status sets a
          // localized label plus the percent and refreshes the service state. For example, percent
          // 40 gives "… · 40%", and a missing percent shows 0%.
          if (Arrays.asList("done", "paused", "cancelled").contains(event)) service.finishJob(tag, event.equals("done") ? data.optString("completion", "done") : event);
          else { service.jobStatus = (AppHelper.isItalian(service) ? "Calcolo percorso · " : "Calculating route · ") + data.optInt("percent") + "%"; service.updateServiceState(); }
        }
      }
    }
  }
}
