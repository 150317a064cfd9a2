/*
 * Dialog buttons of MainActivity: kind 0 opens the install-permission setting and retries the
 * install on the next resume, kind 2 (welcome OK) sets up the notifications.
 */
package geo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.fenvafen.biketourplanner.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogClickListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            activity.installPending = true;
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        } else {
            activity.welcomeShown = false;
            activity.setupNotifications();
        }
    }
}
