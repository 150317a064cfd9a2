/*
 * Main-thread step for MainActivity: kind 1 asks again for the notification permission before the
 * task, kind 2 installs the downloaded update file.
 */
package app.geo;

import com.fenvafen.biketourplanner.MainActivity;

import java.io.File;

public final class MainThreadStep implements Runnable {
    public final MainActivity activity;
    public final Object value;
    public final int kind;

    public MainThreadStep(MainActivity activity, Object value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            activity.runWithNotificationPermission((Runnable) value);
        } else {
            activity.updateFile = (File) value;
            activity.installUpdate();
        }
    }
}
