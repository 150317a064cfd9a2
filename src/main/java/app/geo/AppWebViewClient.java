/*
 * WebView client with two roles chosen by kind. Kind 0 serves the main app WebView: it recovers
 * from a render process crash, answers same-site requests from offline MBTiles data or bundled
 * assets, keeps top-level navigation on the app pages and opens https, mailto and tel links in
 * other apps. Any other kind only acts in onPageFinished, where it sends the loaded page to the
 * print system; its other callbacks use the WebViewClient defaults. Kind 0 locks on the activity's
 * OfflineTileStore while reading a tile.
 */
package app.geo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public final class AppWebViewClient extends WebViewClient {
  public final int kind;
  public final MainActivity activity;

  public AppWebViewClient(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
  @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    if (kind != 0) return super.onRenderProcessGone(view, detail);
    if (view != null) {
      if (activity.webView == view) activity.webView = null;
      // Rimuove e distrugge la WebView prima di restituire true: l'app sopravvive al crash.
      if (view.getParent() instanceof ViewGroup parent) parent.removeView(view);
      view.destroy();
    }
    // If the activity is finishing or destroyed, no recovery is attempted, but returning true
    // still reports the crash as handled.
    if (activity.isFinishing() || activity.isDestroyed()) return true;
    // Location is notified as paused first. Then the task runs now in the foreground, or waits in
    // deferredTasks otherwise.
    activity.locationHelper.notifyPaused();
    DeferredTask recoveryTask = new DeferredTask(3, this);
    if (MainActivity.appInForeground) recoveryTask.run(); else activity.deferredTasks.add(recoveryTask);
    return true;
  }
  @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    if (kind != 0) return super.shouldInterceptRequest(view, request);
    OfflineTileStore store = activity.offlineTiles;
    Uri url = request.getUrl();
    // Returning null lets WebView fetch the request normally, so only site URIs are handled below.
    if (!OfflineTileStore.isSiteUri(url)) return null;
    String path = url.getPath();
    // From here on, site requests that are not served get OfflineTileStore.notFound() instead of
    // the network.
    if (path == null) return OfflineTileStore.notFound();
    // Video, API e download passano dalla rete.
    if (path.equals("/media/social/bike-tour-planner-ufficiale-20261112-panoramico-05e349e71ce9.mp4")
        || path.startsWith("/api/") || path.startsWith("/downloads/")) return null;
    if (path.startsWith("/native/offline-tiles/")) {
      synchronized (store) {
        // The store lock is held for the whole lookup. Without an open database, every tile is not
        // found.
        if (store.database == null) return OfflineTileStore.notFound();
        try {
          // Percorso atteso: /native/offline-tiles/{z}/{x}/{y}.png
          String[] parts = path.substring(22).split("/");
          if (parts.length != 3) return OfflineTileStore.notFound();
          int zoom = Integer.parseInt(parts[0]);
          int column = Integer.parseInt(parts[1]);
          int y = Integer.parseInt(parts[2].replace(".png", ""));
          // The zoom must lie in the store's range, and x and y must be between 0 and 2^zoom - 1.
          // With zoom 3, size is 8.
          if (zoom >= store.minZoom && zoom <= store.maxZoom && column >= 0 && y >= 0) {
            int size = 1 << zoom;
            if (column < size && y < size) {
              // MBTiles usa lo schema TMS salvo diversa indicazione: la riga va invertita.
              int row = !store.scheme.equals("xyz") ? size - 1 - y : y;
              try (Cursor cursor = store.database.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                  new String[]{"" + zoom, "" + column, "" + row})) {
                if (!cursor.moveToFirst()) return OfflineTileStore.notFound();
                byte[] blob = cursor.getBlob(0);
                // Blobs that fail isImage are reported as not found instead of being served.
                if (!OfflineTileStore.isImage(blob)) return OfflineTileStore.notFound();
                // The MIME type follows the store format: png, webp, and JPEG for anything else.
                return new WebResourceResponse(store.format.equals("png") ? "image/png"
                    : store.format.equals("webp") ? "image/webp" : "image/jpeg", null, 200, "OK",
                  Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(blob));
              }
            }
          }
          return OfflineTileStore.notFound();
        } catch (RuntimeException e) {
          // Non-numeric parts throw NumberFormatException and end here as not found.
          return OfflineTileStore.notFound();
        }
      }
    }
    // The service worker script always gets the not-found response.
    if ("/sw.js".equals(path)) return OfflineTileStore.notFound();
    // Every app page URL is answered with the bundled index.html.
    if (OfflineTileStore.isAppUrl(url)) path = "/index.html";
    // Only paths made of letters, digits, underscore, dot, slash and hyphen, without "..", are
    // looked up, which keeps the lookup under the planner asset folder.
    if (path.matches("/[A-Za-z0-9_./-]+") && !path.contains("..")) {
      try {
        InputStream stream = store.activity.getAssets().open("planner".concat(path));
        // The MIME type comes from the extension, and unknown extensions get
        // application/octet-stream.
        String mimeType = path.endsWith(".js") ? "text/javascript"
          : path.endsWith(".css") ? "text/css"
          : path.endsWith(".html") ? "text/html"
          : path.endsWith(".json") ? "application/json"
          : path.endsWith(".svg") ? "image/svg+xml"
          : path.endsWith(".png") ? "image/png"
          : path.endsWith(".webp") ? "image/webp"
          : path.endsWith(".jpg") ? "image/jpeg"
          : path.endsWith(".vtt") ? "text/vtt" : "application/octet-stream";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        // The headers turn off caching and MIME sniffing. The policy keeps scripts, connections
        // and base URI on the same origin, allows inline styles, and lets images also come from
        // data URIs and the map tile host.
        headers.put("Content-Security-Policy",
          "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: https://tile.openstreetmap.org; connect-src 'self'; worker-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'self'");
        return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, stream);
      } catch (IOException e) {
        // A missing asset raises an IOException from open, which becomes not found.
        return OfflineTileStore.notFound();
      }
    }
    return OfflineTileStore.notFound();
  }
  @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    if (kind != 0) return super.shouldOverrideUrlLoading(view, request);
    // Navigation inside subframes is always cancelled by returning true.
    Uri uri = request.getUrl(); if (!request.isForMainFrame()) return true;
    // The site root and /en/ load the app page instead, keeping the original query in its encoded
    // form.
    if (OfflineTileStore.isSiteUri(uri) && ("/".equals(uri.getPath()) || "/en/".equals(uri.getPath()))) {
      // La home del sito viene reindirizzata alla pagina dell'app.
      activity.webView.loadUrl("https://maps-app.example/app/" + (uri.getQuery() == null ? "" : "?" + uri.getEncodedQuery())); return true;
    }
    // App URLs stay in the WebView (false). Any scheme other than https, mailto and tel is
    // blocked.
    if (OfflineTileStore.isAppUrl(uri)) return false;
    if (!Arrays.asList("https","mailto","tel").contains(uri.getScheme())) return true;
    // Allowed links go to another app as a browsable VIEW intent, and returning true keeps the
    // WebView on its current page.
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
    catch (ActivityNotFoundException ignored) {
      // Nessuna app può aprire il link: avvisa l'utente.
      Toast.makeText(activity, R.string.link_unavailable, Toast.LENGTH_SHORT).show();
    }
    return true;
  }
  @Override public void onPageFinished(WebView view, String url) {
    if (kind != 0) {
      // Pagina pronta: avvia la stampa del suo contenuto.
      PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
      // The adapter is wrapped together with the view in PrintAdapterWrapper and printed with
      // default attributes.
      PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter("Trip Atlas");
      printManager.print("Trip Atlas", new PrintAdapterWrapper(printAdapter, view),
        new PrintAttributes.Builder().build());
      return;
    }
    // Salva subito su disco i cookie della sessione.
    CookieManager.getInstance().flush();
  }
}
