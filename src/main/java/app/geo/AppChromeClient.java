/*
 * Chrome client for the app WebView. It denies every web permission request and sends file input
 * to the system document picker. The pending ValueCallback is kept in activity.filePathCallback,
 * and the picker is started with request code 101.
 */
package app.geo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenvafen.biketourplanner.MainActivity;

public final class AppChromeClient extends WebChromeClient {
  public final MainActivity activity;

  public AppChromeClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
  @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
    // Una richiesta precedente ancora aperta viene chiusa senza risultato.
    if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
    activity.filePathCallback = callback;
    // Any openable document of any MIME type can be picked. If no app handles the intent, the
    // callback gets null and is cleared, so the next chooser starts with an empty slot.
    try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 101); }
    catch (ActivityNotFoundException e) { activity.filePathCallback.onReceiveValue(null); activity.filePathCallback = null; }
    // Returning true takes over the request, so WebView waits for the callback to be answered.
    return true;
  }
}
