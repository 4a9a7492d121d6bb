/*
 * Shares server files with other apps in two halves that meet in one cache folder. share runs on a
 * background thread: it empties the folder, downloads up to 20 listed items with the WebView's
 * cookies, names each file index_name, builds content URIs under the package name plus
 * ".shareout", and starts the chooser on the UI thread. The same class, acting as the content
 * provider for those URIs, maps each URI's last path segment back to a file in that folder and
 * serves it read-only. Because each share clears the folder first, URIs from an earlier share stop
 * resolving once a new one begins.
 */
package co.raldevio.workspace;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android to other apps: downloads the shared files WHOLE (streaming, same-origin session) into
 *  the app cache and hands them to the system share sheet via our own content provider. All I/O
 *  happens off the UI thread — big files / slow links can't freeze the app. Several files arrive
 *  as one intent (SEND or SEND_MULTIPLE). */
public final class ShareOut extends ContentProvider {
    /** Cache folder the shared files are downloaded to and served from */
    static File dir(Context c) {
        // mkdirs' result is ignored; when the folder already exists the call changes nothing.
        File d = new File(c.getCacheDir(), "share-out");
        d.mkdirs();
        return d;
    }

    /** json = [{name,url,mime}] relative to baseUrl. Downloads all of them, then opens the sheet. */
    static void share(final Activity act, final String baseUrl, final String json) {
        new Thread(() -> {
            try {
                JSONArray items = new JSONArray(json);
                File cache = dir(act);
                File[] old = cache.listFiles(); // start clean: drop the files of earlier shares
                if (old != null) for (File f : old) f.delete();
                ArrayList<Uri> uris = new ArrayList<>();
                String type = null;
                // Items past the twentieth are ignored. i also prefixes the file name, so skipped
                // items leave gaps in the numbering.
                for (int i = 0; i < items.length() && i < 20; i++) { // at most 20 files
                    JSONObject it = items.getJSONObject(i);
                    URL u = new URL(new URL(baseUrl), it.getString("url")); // origin-relative path
                    if (!u.getHost().equals(new URL(baseUrl).getHost())
                            || (!"https".equals(u.getProtocol()) && !u.getHost().equals("127.0.0.1"))) continue;
                    // Slashes and backslashes become "_" so the name stays a single path segment
                    // inside the cache folder. The index prefix keeps repeated names apart: two
                    // "a.pdf" items become "0_a.pdf" and "1_a.pdf".
                    String name = it.optString("name", "file").replaceAll("[/\\\\]", "_");
                    if (name.isEmpty()) name = "file";
                    File f = new File(cache, i + "_" + name);
                    HttpURLConnection con = (HttpURLConnection) u.openConnection();
                    String cookie = android.webkit.CookieManager.getInstance().getCookie(u.toString());
                    if (cookie != null) con.setRequestProperty("Cookie", cookie);
                    con.setConnectTimeout(20000); con.setReadTimeout(60000);
                    // Any non-200 answer aborts the whole share and shows the toast, even when
                    // earlier files have already downloaded.
                    if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
                    try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[65536]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    String mime = it.optString("mime", "application/octet-stream");
                    if (type == null) type = mime;
                    else if (!type.equals(mime)) {
                        // mixed types → top level + "/*" when both share one top level, else any type
                        String a = type.split("/")[0], b = mime.split("/")[0];
                        type = a.equals(b) ? a + "/*" : "*/*";
                    }
                    // Encoding the file name keeps it one segment; getLastPathSegment decodes it
                    // again in fileOf.
                    uris.add(Uri.parse("content://" + act.getPackageName()
                            + ".shareout/" + Uri.encode(f.getName())));
                }
                if (uris.isEmpty()) throw new Exception("nothing");
                final Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                send.setType(type);
                if (uris.size() == 1) send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // register every URI in the ClipData so the URI grants actually cover the target app
                ClipData cd = ClipData.newRawUri("", uris.get(0));
                for (int i = 1; i < uris.size(); i++) cd.addItem(new ClipData.Item(uris.get(i)));
                send.setClipData(cd);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.runOnUiThread(() -> act.startActivity(Intent.createChooser(send, "Share")));
            } catch (Exception e) {
                act.runOnUiThread(() -> Toast.makeText(act,
                        "Couldn't share the file.", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        String n = uri.getLastPathSegment();
        // The decoded segment is rejected if it holds a slash or starts with a dot, so "../x" or
        // ".." cannot name a path outside the folder. Anything that is not an existing regular
        // file also fails.
        if (n == null || n.contains("/") || n.startsWith(".")) throw new FileNotFoundException();
        File f = new File(dir(getContext()), n);
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // The type comes from the file's lowercased extension, not from the mime sent in the share
        // list. When the map knows no type, the result is application/octet-stream.
        String ext = n != null && n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase() : "";
        String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return t != null ? t : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File f = fileOf(uri);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The projection is ignored and both columns are always returned; "3_report.pdf" is
            // shown as "report.pdf". A missing file yields null instead of a cursor.
            c.addRow(new Object[]{f.getName().replaceFirst("^\\d+_", ""), f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }
    @Override public boolean onCreate() { return true; }
    /**
     * The provider is read-only: insert returns null, and delete and update report no rows
     * changed.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
