/*
 * Shares files below the roots named in its paths XML as content URIs of the form
 * content://authority/root-name/relative-path, read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import paths.RootConfig;

/**
 * Provides read-only access to files under configured roots. Each URI lookup calls c for the URI's
 * authority, which re-reads the roots from the provider's meta-data. The named file is then
 * resolved and held inside its root. Only reading is offered: insert, update and delete always
 * throw.
 */
public class FileProvider extends ContentProvider {
    /** Reads the roots of the provider registered for the authority. */
    public static RootConfig c(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed so that the returned info can load the paths XML resource below.
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        HashMap<String, File> roots = new HashMap<>();
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            // Walks every parser event up to the end of the document; only start tags can define a
            // root.
            for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG) continue;
                // Only cache-path and files-path map to a base directory; any other tag gives null
                // and is skipped by the check below.
                File base = switch (parser.getName()) {
                    case "cache-path" -> context.getCacheDir();
                    case "files-path" -> context.getFilesDir();
                    default -> null;
                };
                if (base == null) continue;
                String path = parser.getAttributeValue(null, "path");
                // A missing path attribute shares the base directory itself. Canonicalising here
                // resolves links and dot segments, so the prefix check in file compares real
                // paths. A repeated name replaces the earlier root.
                roots.put(parser.getAttributeValue(null, "name"), new File(base, path == null ? "" : path).getCanonicalFile());
            }
        } catch (Exception e) {
            // Parse errors and IO failures from canonicalisation all surface as this one unchecked
            // exception, with the cause kept.
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS", e);
        }
        return new RootConfig(roots, authority);
    }

    /** Drops a trailing slash. */
    public static String a(String path) {
        // Removes a single slash only, so a root path of just a slash becomes empty and the check
        // in file then needs a leading slash.
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() { return true; }

    /** The file a URI names; one outside its root is refused. */
    public File file(Uri uri) throws FileNotFoundException {
        // The roots are read again on every call; nothing is cached between requests.
        RootConfig config = c(getContext(), uri.getAuthority());
        // Drops the leading slash of the still-encoded path. For example, an encoded path of
        // /updates/app%20v2.apk gives updates/app%20v2.apk, whose first segment names the root.
        String path = uri.getEncodedPath().substring(1);
        int slash = path.indexOf('/');
        // A path without a slash after the root name, or an unknown decoded name, leaves root null
        // and is reported as not found.
        File root = slash < 0 ? null : (File) config.roots.get(Uri.decode(path.substring(0, slash)));
        if (root == null) throw new FileNotFoundException(uri.toString());
        try {
            // The rest is decoded and then canonicalised before the check, so a rest of ../secret
            // under root /data/files/apk becomes /data/files/secret.
            File file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
            // Adding a slash after the trimmed root means sibling /x/apk2/f fails against root
            // /x/apk, and the root directory itself also fails. The SecurityException is unchecked
            // and is not turned into not-found.
            if (!file.getPath().startsWith(a(root.getPath()) + "/")) throw new SecurityException("outside root");
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not consulted; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            // Projection, selection and sort order are ignored. The single row carries the name
            // and length, and File.length gives 0 for a file that does not exist.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // Unknown roots and canonicalisation failures produce a null cursor rather than an
            // exception.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The .apk suffix is checked first and given the package-archive type without consulting
        // MimeTypeMap.
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // An extension that MimeTypeMap does not know, or a name without one, falls back to the
        // generic binary type.
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external updates"); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external deletes"); }
}
