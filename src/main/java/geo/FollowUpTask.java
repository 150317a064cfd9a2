/*
 * Background and follow-up steps of MainActivity: kind 3 checks for a release on the executor and
 * hands it to the update dialog, kind 2 sets up the notifications, kind 0 schedules the weekly
 * job once the notification permission has been answered.
 */
package geo;

import app.geo.ReleaseFetcher;
import app.geo.ReleaseInfo;
import app.geo.UpdateTask;
import app.support.AppHelper;

import com.fenvafen.biketourplanner.MainActivity;

public final class FollowUpTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public FollowUpTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3 -> {
                // A check that fails (offline, bad answer) shows nothing.
                try {
                    ReleaseInfo release = new ReleaseFetcher().call();
                    activity.mainHandler.post(new UpdateTask(activity, release, 0));
                } catch (Exception ignored) {
                }
            }
            case 2 -> activity.setupNotifications();
            default -> AppHelper.scheduleWeeklyJob(activity);
        }
    }
}
