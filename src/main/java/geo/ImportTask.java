/*
 * Runs a picked document request on the executor: 103 imports the chosen MBTiles file and
 * answers with the map info, 102 writes the text to the chosen document. The answer and the
 * release of the pending slot happen on the main thread.
 */
package geo;

import android.net.Uri;

import app.webview.ReplyProxy;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.MainActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ImportTask implements Runnable {
    public final MainActivity activity;
    public final int code;
    public final Uri uri;
    public final String text;
    public final ReplyProxy reply;
    public final String id;

    public ImportTask(MainActivity activity, int code, Uri uri, String text, ReplyProxy reply, String id) {
        this.activity = activity;
        this.code = code;
        this.uri = uri;
        this.text = text;
        this.reply = reply;
        this.id = id;
    }

    @Override
    public void run() {
        JSONObject result;
        try {
            if (code == 103) {
                activity.offlineTiles.importFile(uri);
                result = activity.offlineTiles.getInfo();
            } else {
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                result = new JSONObject();
            }
        } catch (Exception e) {
            result = null;
        }
        JSONObject answer = result;
        activity.mainHandler.post(() -> {
            if (activity.pendingReply == reply) {
                activity.pendingReply = null;
                activity.requestId = null;
                activity.pendingText = null;
                activity.pendingRequestCode = 0;
            }
            if (answer != null) activity.postReply(reply, id, answer, null, 0);
            else activity.postReply(reply, id, null, activity.getString(R.string.action_failed), 2);
        });
    }
}
