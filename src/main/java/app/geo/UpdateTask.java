/*
 * Runs one of two update steps chosen by kind. Kind 0 decides whether to show the update dialog
 * for an already fetched ReleaseInfo; any other kind downloads the APK. The dialog's buttons are
 * UpdateDialogListener objects. Its download button queues this class again with kind 1 on the
 * activity executor. Its later button stores the dismissed versionCode and time in the activity
 * preferences that kind 0 reads here.
 */
package app.geo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.MainActivity;

import app.support.AppHelper;

import java.io.File;

public final class UpdateTask implements Runnable {
  // Controlla se c'è una nuova versione oppure scarica l'APK in background.
  public final int kind;
  public final MainActivity activity;
  public final ReleaseInfo release;

  public UpdateTask(MainActivity activity, ReleaseInfo release, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.release = release;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> {
        // Controlla se c'è una nuova versione pubblicata; se sì, chiede se aggiornare
        if (activity.isFinishing() || activity.isDestroyed() || release == null) return;
        int dismissed = activity.getPreferences(Context.MODE_PRIVATE).getInt("dismissed", 0);
        long dismissedAt = activity.getPreferences(Context.MODE_PRIVATE).getLong("dismissed_at", 0);
        long now = System.currentTimeMillis();
        // Releases with versionCode 11 or lower never open the dialog.
        if (release.versionCode <= 11) return;
        // l'utente ha già rifiutato questa versione: non richiedere per un giorno
        if (release.versionCode == dismissed && now >= dismissedAt && now - dismissedAt < 86_400_000L) return;
        // The notes follow the first locale: Italian takes notesIt, and every other language takes
        // notesEn.
        String language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        new AlertDialog.Builder(activity)
          .setTitle(R.string.update_title)
          .setMessage(activity.getString(R.string.update_message, release.versionName, "2.1.4", "it".equals(language) ? release.notesIt : release.notesEn))
          .setPositiveButton(R.string.update_download, new UpdateDialogListener(activity, release, 0))
          .setNegativeButton(R.string.update_later, new UpdateDialogListener(activity, release, 1))
          .show();
      }
      default -> {
        // This branch runs on the executor thread, so its result goes back through mainHandler:
        // the downloaded file on success, or a separate task on any exception.
        Handler mainHandler = activity.mainHandler;
        try {
          File apk = AppHelper.downloadUpdate(activity, release);
          mainHandler.post(new MainThreadStep(activity, apk, 2));
        } catch (Exception e) {
          mainHandler.post(new ActivityTask(activity, 1));
        }
      }
    }
  }
}
