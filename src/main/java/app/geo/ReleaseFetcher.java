/*
 * Downloads the latest release description from a fixed HTTPS endpoint and parses the UTF-8 body
 * into a ReleaseInfo, as a Callable.
 */
package app.geo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONException;

import app.support.AppHelper;

public final class ReleaseFetcher implements Callable<ReleaseInfo> {
  @Override
  public ReleaseInfo call() throws IOException, URISyntaxException, JSONException {
    URL url = new URL("https://maps-app.example/api/android/release");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Two-second connect and read timeouts bound the wait. Because redirects are not followed, a
    // 3xx response counts as non-200.
    connection.setConnectTimeout(2000);
    connection.setReadTimeout(2000);
    connection.setInstanceFollowRedirects(false);
    try {
      // Any status other than 200 yields null rather than an exception, and the finally block
      // disconnects on every path.
      if (connection.getResponseCode() != 200) return null;
      return ReleaseInfo.parse(new String(AppHelper.readLimited(connection.getInputStream()), StandardCharsets.UTF_8));
    } finally { connection.disconnect(); }
  }
}
