/*
 * Main-thread notice for MainActivity: kind 1 tells that the update failed.
 */
package app.geo;

import android.widget.Toast;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.MainActivity;

/**
 * Shows the update-failed toast only when kind is 1; every other kind does nothing, so any caller
 * wanting that notice must pass 1.
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
    }
}
