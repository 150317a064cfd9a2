/*
 * Keeps one read-only MBTiles SQLite database, stored as offline.mbtiles in the files directory,
 * together with its metadata. open checks a file before swapping it in. importFile copies a
 * content URI to a temporary file, checks it through a separate instance, then replaces the stored
 * file and reopens it. clear drops the stored file. The synchronized methods share the database
 * and metadata fields, and static helpers check tile bytes and site URLs and build a 404 response.
 */
package app.geo;

import com.biketourplanner.app.R;
import com.fenvafen.biketourplanner.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class OfflineTileStore implements AutoCloseable {
    public final MainActivity activity;
    public android.database.sqlite.SQLiteDatabase database;
    public String name = "";
    public String attribution = "";
    /**
     * These are defaults until open copies in the zoom range of the tiles table.
     */
    public int minZoom = 0, maxZoom = 18;
    public String format = "png", scheme = "tms";
    public OfflineTileStore(MainActivity activity) {
        this.activity = activity;
        File current = new File(activity.getFilesDir(), "offline.mbtiles");
        if (current.isFile()) {
            // A stored file that fails its checks leaves the store without a database instead of
            // failing construction.
            try { open(current); }
            catch (Exception ignored) { close(); }
        }
    }
    public synchronized void open(File file) {
        android.database.sqlite.SQLiteDatabase next =
            android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getAbsolutePath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        android.database.sqlite.SQLiteDatabase previous = database;
        // The new database is set before the checks because readMetadata queries this field. On
        // failure the catch restores previous, so the earlier database remains in use.
        database = next;
        int nextMinZoom, nextMaxZoom;
        try {
            String nextFormat = readMetadata("format", "png").toLowerCase(java.util.Locale.ROOT);
            if (!java.util.Arrays.asList("png", "jpg", "jpeg", "webp").contains(nextFormat))
                throw new IllegalArgumentException("raster");
            String nextScheme = readMetadata("scheme", "tms");
            if (!nextScheme.equals("tms") && !nextScheme.equals("xyz"))
                throw new IllegalArgumentException("scheme");
            android.database.Cursor bounds = database.rawQuery(
                "SELECT min(zoom_level),max(zoom_level),count(*) FROM tiles", null);
            try {
                // Requires at least one tile and zoom levels within 0 to 22.
                if (!bounds.moveToFirst() || bounds.getLong(2) < 1
                    || bounds.getInt(0) < 0 || bounds.getInt(1) > 22)
                    throw new IllegalArgumentException("tiles");
                nextMinZoom = bounds.getInt(0);
                nextMaxZoom = bounds.getInt(1);
            } finally { bounds.close(); }
            android.database.Cursor imageProbe = database.rawQuery(
                "SELECT tile_data FROM tiles LIMIT 1", null);
            try {
                // Only the first row is probed for an image signature.
                if (!imageProbe.moveToFirst() || !isImage(imageProbe.getBlob(0)))
                    throw new IllegalArgumentException("raster");
            } finally { imageProbe.close(); }
            name = readMetadata("name", activity.getString(R.string.offline_map));
            attribution = readMetadata("attribution", "");
            if (name.length() > 200) name = name.substring(0, 200);
            if (attribution.length() > 2000) attribution = attribution.substring(0, 2000);
            format = nextFormat;
            scheme = nextScheme;
            minZoom = nextMinZoom;
            maxZoom = nextMaxZoom;
            // The old database is closed only after every check has passed.
            if (previous != null) previous.close();
        } catch (RuntimeException error) {
            next.close();
            database = previous;
            throw error;
        }
    }
    public void importFile(android.net.Uri source) throws java.io.IOException {
        File pending = new File(activity.getFilesDir(), "offline-import.mbtiles");
        try {
            try (InputStream input = activity.getContentResolver().openInputStream(source);
                 FileOutputStream output = new FileOutputStream(pending)) {
                if (input == null) throw new IOException("empty");
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // The copy, read in 64 KiB chunks, aborts once it passes 2,000,000,000 bytes.
                    if (total > 2_000_000_000L) throw new IOException("size");
                    output.write(buffer, 0, read);
                }
            }
            synchronized (this) {
                // The constructor of this instance may open the stored file, which open(pending)
                // then replaces. A failure throws here, before the stored file is touched.
                try (OfflineTileStore validate = new OfflineTileStore(activity)) {
                    validate.open(pending);
                }
                File destination = new File(activity.getFilesDir(), "offline.mbtiles");
                // The lock is held from close through reopen, so other synchronized methods never
                // see the store between the two files.
                close();
                java.nio.file.Files.move(pending.toPath(), destination.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                open(destination);
            }
        } catch (Exception error) {
            pending.delete();
            throw error;
        }
        // After a successful move the pending file no longer exists, so this delete returns false.
        pending.delete();
    }
    public synchronized void clear() {
        close();
        new File(activity.getFilesDir(), "offline.mbtiles").delete();
        name = "";
        attribution = "";
    }
    public synchronized org.json.JSONObject getInfo() {
        try { return new org.json.JSONObject()
            .put("available", database != null).put("name", name)
            .put("attribution", attribution).put("minZoom", minZoom).put("maxZoom", maxZoom); }
        catch (org.json.JSONException error) { throw new IllegalStateException(error); }
    }
    public static boolean isImage(byte[] value) {
        // Accepts 12 to 5,000,000 bytes that start with a PNG, JPEG or RIFF…WEBP signature; bytes
        // 4 to 7 are not checked.
        return value != null && value.length >= 12 && value.length <= 5_000_000 && (
            value[0] == (byte) 0x89 && value[1] == 'P' && value[2] == 'N' && value[3] == 'G'
            || value[0] == (byte) 0xFF && value[1] == (byte) 0xD8
            || value[0] == 'R' && value[1] == 'I' && value[2] == 'F' && value[3] == 'F'
            && value[8] == 'W' && value[9] == 'E' && value[10] == 'B' && value[11] == 'P');
    }
    public static android.webkit.WebResourceResponse notFound() {
        android.webkit.WebResourceResponse response = new android.webkit.WebResourceResponse("text/plain",
            "UTF-8", 404, "Not Found", java.util.Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        return response;
    }
    public static boolean isAppUrl(android.net.Uri uri) {
        return isSiteUri(uri) && ("/app".equals(uri.getPath()) || "/app/".equals(uri.getPath()));
    }
    public static boolean isSiteUri(android.net.Uri uri) {
        // Requires https, the fixed host, the default port or an explicit 443, and no user info.
        return "https".equals(uri.getScheme()) && "maps-app.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }
    public String readMetadata(String key, String fallback) {
        // A parameterised lookup that returns the first matching value, or fallback when the key
        // is absent; database must be non-null.
        android.database.Cursor cursor = database.rawQuery(
            "SELECT value FROM metadata WHERE name=? LIMIT 1", new String[] {key});
        try { return cursor.moveToFirst() ? cursor.getString(0) : fallback; }
        finally { cursor.close(); }
    }
    @Override synchronized public void close() {
        // Repeated calls do nothing once database is null.
        if (database != null) { database.close(); database = null; }
    }
}
