/*
 * Answers the page's location request with the fix or the error.
 */
package geo;

import app.geo.ResultCallback;
import app.webview.ReplyProxy;

import com.fenvafen.biketourplanner.MainActivity;

import org.json.JSONObject;

/**
 * Bridges a ResultCallback to the page. It holds the reply channel and the request id, so the
 * result reaches the request that asked for it.
 */
public final class LocationReply implements ResultCallback {
    public final MainActivity activity;
    public final ReplyProxy reply;
    public final String id;

    public LocationReply(MainActivity activity, ReplyProxy reply, String id) {
        this.activity = activity;
        this.reply = reply;
        this.id = id;
    }

    @Override
    public void onResult(JSONObject coords, String error, int code) {
        // Passes the coordinates, error and code straight through; whether coords or error is null
        // is decided by whoever calls onResult.
        activity.postReply(reply, id, coords, error, code);
    }
}
