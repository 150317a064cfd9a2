/*
 * After the notification permission answer, starts watching the page's route job in the service
 * and tells the page whether it started.
 */
package geo;

import app.support.AppHelper;
import app.webview.ReplyProxy;

import com.fenvafen.biketourplanner.BackgroundTravelService;
import com.fenvafen.biketourplanner.MainActivity;

import org.json.JSONObject;

public final class JobWatchStarter implements Runnable {
    public final MainActivity activity;
    public final JSONObject job;
    public final ReplyProxy reply;
    public final String id;

    public JobWatchStarter(MainActivity activity, JSONObject job, ReplyProxy reply, String id) {
        this.activity = activity;
        this.job = job;
        this.reply = reply;
        this.id = id;
    }

    @Override
    public void run() {
        // Without notifications the job could not be followed, so it is not started.
        if (!AppHelper.canPostNotifications(activity)) {
            activity.replyStarted(reply, id, false);
            return;
        }
        BackgroundTravelService.startAction(activity, "btp.WATCH_JOB", job);
        activity.replyStarted(reply, id, true);
    }
}
