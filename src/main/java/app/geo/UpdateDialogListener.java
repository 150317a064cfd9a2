/*
 * Handles the two buttons of the dialog built by UpdateTask. Kind 0 shows a toast and queues a
 * kind 1 download on the activity executor; any other kind records which version was dismissed and
 * when.
 */
package app.geo;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.MainActivity;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final MainActivity activity;
  public final ReleaseInfo release;

  public UpdateDialogListener(MainActivity activity, ReleaseInfo release, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.release = release;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    switch (kind) {
      case 0 -> {
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_LONG).show();
        activity.executor.execute(new UpdateTask(activity, release, 1));
      }
      // UpdateTask reads these two keys to hide the dialog for the same versionCode for a day.
      // apply writes them asynchronously.
      default -> activity.getPreferences(Context.MODE_PRIVATE)
        .edit().putInt("dismissed", release.versionCode).putLong("dismissed_at", System.currentTimeMillis()).apply();
    }
  }
}
