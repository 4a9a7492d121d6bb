/*
 * Turns MediaStore rows into JSON strings for a web page, and serves their bytes back as WebView
 * responses. permission() has to report "granted" or "partial" before albums() and list() return
 * rows. Without that access the queries throw SecurityException and give empty or partial arrays.
 * albums() groups rows by bucket and list() pages through a bucket, both newest first. Every entry
 * carries an id made of "i" or "v" plus the row id, which serve() checks against ID and turns into
 * an image or video content URI through uriOf(). shareInfo() and serve("share") instead index by
 * position into a caller-owned list of shared URIs.
 */
package co.raldevio.workspace;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the MediaStore for the picker: photos and videos only, exposed as opaque ids
 *  ("i"/"v" + row id) that are resolved back to content URIs when served. */
final class Device {
    private Device() {}
    /**
     * Request code passed to requestPermissions; the Activity's permission-result callback gets it
     * back and uses it to tell this request apart from others.
     */
    static final int MEDIA_PERM = 73;

    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private static final String VIDEO = Manifest.permission.READ_MEDIA_VIDEO;
    private static final String PICKED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Permission set by API level: 34 and up add the user-selected grant so that partial picks
     * count, 33 uses the split image and video permissions, and older levels use the single
     * storage permission. permission() uses element 0 for its rationale check, so the first entry
     * must stay the primary one.
     */
    private static String[] perms() {
        if (Build.VERSION.SDK_INT >= 34) return new String[]{IMAGES, VIDEO, PICKED};
        if (Build.VERSION.SDK_INT >= 33) return new String[]{IMAGES, VIDEO};
        return new String[]{STORAGE};
    }

    private static boolean has(Context c, String p) {
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** granted | partial | ask | denied. `ask` fires the system dialog; once the user has
     *  refused and the system no longer shows a rationale, "denied" is returned instead. */
    static String permission(Activity a) {
        // On 33 and up only the image permission decides "granted"; the video permission is not
        // checked here.
        if (has(a, Build.VERSION.SDK_INT >= 33 ? IMAGES : STORAGE)) return "granted";
        if (Build.VERSION.SDK_INT >= 34 && has(a, PICKED)) return "partial";
        // The "asked" and "refused" flags live in the private "media" preferences, so the dialog
        // history survives restarts. Trace while no grant exists and no rationale is shown: the
        // first call stores refused=false and asked=true, then asks; the second stores
        // refused=true and asks again; the third returns "denied".
        SharedPreferences p = a.getSharedPreferences("media", Context.MODE_PRIVATE);
        boolean asked = p.getBoolean("asked", false);
        if (asked && !a.shouldShowRequestPermissionRationale(perms()[0]) && p.getBoolean("refused", false))
            return "denied"; // asked before and the system has stopped asking; don't loop the dialog
        // A first-ever prompt and a "don't ask again" look the same, so the "refused" flag only
        // arms once the dialog has already been shown.
        p.edit().putBoolean("refused", p.getBoolean("asked", false)).putBoolean("asked", true).apply();
        // requestPermissions runs on the UI thread whatever thread calls this method. "ask" is
        // returned at once, before the user answers, and the outcome arrives through the
        // Activity's permission callback.
        a.runOnUiThread(() -> a.requestPermissions(perms(), MEDIA_PERM));
        return "ask";
    }

    /**
     * Lists all photos and videos: the empty bucket matches neither "v" nor "i" and is too short
     * to add a bucket filter.
     */
    static String list(Context c, int offset, int limit) { return list(c, offset, limit, ""); }

    /* ── Albums ─── distinct buckets of photos and videos, each with its count and newest item. */
    static String albums(Context c) {
        JSONArray out = new JSONArray();
        String[] proj = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.BUCKET_ID, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME};
        // LinkedHashMap keeps buckets in first-seen order, which under the DATE_ADDED DESC sort is
        // the order of each bucket's newest item. Because List.sort is stable, albums with equal
        // counts keep that order.
        LinkedHashMap<String, JSONObject> g = new LinkedHashMap<>();
        try (Cursor cur = c.getContentResolver().query(MediaStore.Files.getContentUri("external"), proj,
                MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")", null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            // One pass over every row: the first row seen for a bucket creates its entry and sets
            // the cover, and later rows only raise count. For example, bucket rows with ids 9, 5
            // and 2, newest first, give count 3 and cover "i9" when row 9 is an image.
            while (cur != null && cur.moveToNext()) {
                if (cur.isNull(2)) continue; // no bucket → not group-able
                String b = cur.getString(2);
                JSONObject a = g.get(b);
                if (a == null) {
                    boolean vid = cur.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    a = new JSONObject().put("id", b)
                            .put("name", cur.isNull(3) ? "Album" : cur.getString(3))
                            .put("count", 0)
                            .put("cover", (vid ? "v" : "i") + cur.getLong(0)); // newest item = the cover
                    g.put(b, a);
                }
                a.put("count", a.getInt("count") + 1);
            }
        } catch (SecurityException | org.json.JSONException | IllegalArgumentException ignored) {
            // On failure everything grouped so far is dropped and an empty array is returned,
            // unlike list(), which keeps the rows it has already read.
            return out.toString();
        }
        // Biggest albums first.
        ArrayList<JSONObject> list = new ArrayList<>(g.values());
        // Sorts by count, descending; counts are small non-negative ints, so the subtraction
        // cannot overflow.
        list.sort((x, y) -> y.optInt("count") - x.optInt("count"));
        for (JSONObject j : list) out.put(j);
        return out.toString();
    }

    /** Paged listing: "v"/"i" narrow to videos/images, a longer value is a bucket id, and an
     *  empty or null value lists all media. */
    static String list(Context c, int offset, int limit, String bucket) {
        JSONArray out = new JSONArray();
        java.util.List<String> proj = new java.util.ArrayList<>();
        proj.add(MediaStore.Files.FileColumns._ID);
        proj.add(MediaStore.Files.FileColumns.MEDIA_TYPE);
        proj.add(MediaStore.Files.FileColumns.MIME_TYPE);
        proj.add(MediaStore.Files.FileColumns.DISPLAY_NAME);
        proj.add(MediaStore.Files.FileColumns.WIDTH);
        proj.add(MediaStore.Files.FileColumns.HEIGHT);
        proj.add(MediaStore.Files.FileColumns.SIZE);
        if (Build.VERSION.SDK_INT >= 29) proj.add(MediaStore.Files.FileColumns.DURATION);
        // A null bucket is treated like an empty one, so sel is never null from here on.
        String sel = (bucket == null ? "" : bucket);
        // Only "v" and "i" narrow the type clause. Any other value, a bucket id included, keeps
        // the clause that matches both types.
        String kind = "v".equals(sel) ? MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : "i".equals(sel) ? MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        String[] args = null;
        // A one-character value other than "v" or "i" gets neither a type narrowing nor a bucket
        // filter, so it lists all media. The bucket id is bound as a query argument, not
        // concatenated into the selection.
        if (sel.length() > 1) { // real albums only (v/i scopes carry no bucket)
            kind += " AND " + MediaStore.Files.FileColumns.BUCKET_ID + " = ?";
            args = new String[]{sel};
        }
        try (Cursor cur = c.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                proj.toArray(new String[0]), kind, args,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            // moveToPosition does the paging. Offset 40 on a 30-row cursor fails and returns "[]",
            // and a negative offset is rejected before the move.
            if (cur == null || offset < 0 || !cur.moveToPosition(offset)) return out.toString();
            // The row at offset is emitted first, then rows follow until the page holds limit rows
            // (capped at 200) or the cursor ends. For example, offset 100 with limit 500 gives
            // rows 100 to 299.
            do {
                int type = cur.getInt(1);
                boolean vid = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                JSONObject o = new JSONObject();
                o.put("id", (vid ? "v" : "i") + cur.getLong(0))
                        .put("kind", vid ? "v" : "i")
                        .put("mime", cur.isNull(2) ? (vid ? "video/mp4" : "image/jpeg") : cur.getString(2))
                        .put("name", cur.isNull(3) ? "" : cur.getString(3))
                        .put("w", cur.getInt(4)).put("h", cur.getInt(5))
                        .put("size", cur.getLong(6))
                        .put("dur", proj.size() > 7 && !cur.isNull(7) ? cur.getLong(7) : 0L);
                out.put(o);
            } while (out.length() < Math.min(limit, 200) && cur.moveToNext());
        } catch (SecurityException | org.json.JSONException | IllegalArgumentException ignored) {
            // access revoked or the provider refused: return what was read so far
        }
        return out.toString();
    }

    /**
     * Precondition: id has already matched ID, so it has at most 18 digits and parseLong cannot
     * overflow. Any first character other than 'v' maps to images; for example, "v42" becomes the
     * video URI with row id 42.
     */
    private static Uri uriOf(String id) {
        long n = Long.parseLong(id.substring(1));
        return ContentUris.withAppendedId(id.charAt(0) == 'v' ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, n);
    }

    /** Summarise a share intent's URIs for the page: name, mime and size per file, plus the
     *  shared text. */
    static String shareInfo(Context c, java.util.List<Uri> uris, String text) {
        JSONObject out = new JSONObject();
        try {
            JSONArray files = new JSONArray();
            // Each entry's "i" is its position in uris, and serve("share", ...) later takes that
            // position as its id, so the list must keep the same order between the two calls.
            for (int i = 0; i < uris.size(); i++) {
                Uri u = uris.get(i);
                String mime = c.getContentResolver().getType(u);
                String name = "";
                long size = 0;
                // A failing query leaves name empty and size 0 for that file, but the file is
                // still listed. A JSONException anywhere skips the final put, and "{}" is
                // returned.
                try (Cursor cur = c.getContentResolver().query(u,
                        new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE},
                        null, null, null)) {
                    if (cur != null && cur.moveToFirst()) {
                        name = cur.isNull(0) ? "" : cur.getString(0);
                        size = cur.isNull(1) ? 0 : cur.getLong(1);
                    }
                } catch (RuntimeException ignored) {}
                files.put(new JSONObject().put("i", i).put("name", name)
                        .put("mime", mime == null ? "" : mime).put("size", size));
            }
            out.put("text", text == null ? "" : text).put("files", files);
        } catch (org.json.JSONException ignored) {}
        return out.toString();
    }

    /** Serve bytes: "share" takes a position in the shared list, "media" a media id and
     *  "thumb" a media id's thumbnail; anything else 404s. */
    static WebResourceResponse serve(Context c, String kind, String id, java.util.List<Uri> share) {
        ContentResolver cr = c.getContentResolver();
        try {
            if ("share".equals(kind)) {
                // A non-numeric id throws NumberFormatException, which is caught below and becomes
                // a 404.
                int i = Integer.parseInt(id);
                if (i < 0 || i >= share.size()) return missing();
                return ok(cr.getType(share.get(i)), cr.openInputStream(share.get(i)), false);
            }
            // Media ids are checked before parsing; a mismatch such as "x1" or a 19-digit number
            // gives a 404.
            if (!ID.matcher(id).matches()) return missing();
            Uri u = uriOf(id);
            if ("media".equals(kind)) {
                return ok(cr.getType(u), cr.openInputStream(u), false);
            }
            if ("thumb".equals(kind)) {
                Bitmap t;
                // On 29 and up the resolver scales the thumbnail to fit 320x320; older levels look
                // up the legacy mini thumbnail by row id.
                if (Build.VERSION.SDK_INT >= 29) t = cr.loadThumbnail(u, new android.util.Size(320, 320), null);
                else t = id.charAt(0) == 'v'
                        ? android.provider.MediaStore.Video.Thumbnails.getThumbnail(cr, Long.parseLong(id.substring(1)),
                                android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null)
                        : android.provider.MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(id.substring(1)),
                                android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (t == null) return missing();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encoded in memory as JPEG at quality 80, so the response always has the type
                // declared below, whatever the source format.
                t.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                return ok("image/jpeg", new ByteArrayInputStream(bos.toByteArray()), true);
            }
        } catch (Exception ignored) {}
        // Every failure (a missing file, revoked access, a bad index, an unknown kind) ends in the
        // same 404.
        return missing();
    }

    /**
     * A null stream from the resolver becomes a 404. Only thumbnails may be cached, privately for
     * an hour; full media and shared files are no-store. A null mime falls back to octet-stream,
     * and the encoding is left null.
     */
    private static WebResourceResponse ok(String mime, InputStream in, boolean cache) {
        if (in == null) return missing();
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", cache ? "private, max-age=3600" : "no-store");
        return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, 200, "OK", h, in);
    }

    /**
     * Capping the id at 18 digits keeps every match within the range of Long.parseLong.
     */
    private static final Pattern ID = Pattern.compile("[iv][0-9]{1,18}");

    /**
     * An empty body marked no-store, so a miss is never cached and a later request tries again.
     */
    private static WebResourceResponse missing() {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", h, new ByteArrayInputStream(new byte[0]));
    }
}
