/*
 * A published release of the app as the site describes it, and the page address an intent opens.
 */
package app.geo;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseInfo {
    public int versionCode;
    public String versionName;
    public String notesIt;
    public String notesEn;
    public String url;
    public String sha256;

    /** Reads the site's release JSON; a missing field throws. */
    public static ReleaseInfo parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ReleaseInfo release = new ReleaseInfo();
        release.versionCode = object.getInt("versionCode");
        release.versionName = object.getString("versionName");
        release.notesIt = object.getString("notesIt");
        release.notesEn = object.getString("notesEn");
        release.url = object.getString("url");
        release.sha256 = object.getString("sha256");
        return release;
    }

    /** An app URL of the site is opened as it is; anything else opens the app page. */
    public static String resolveUrl(String data) {
        return data != null && OfflineTileStore.isAppUrl(Uri.parse(data)) ? data : "https://maps-app.example/app/";
    }
}
