/*
 * Builds one broadcast intent per notification button and, on a tap, turns its extras and any
 * typed reply into one JSON request to the web API, sent with the WebView's cookie. onReceive
 * checks its inputs on the calling thread, then calls goAsync and does the network call on a new
 * thread. pend.finish must run on every path of that thread so the broadcast is released. The
 * result code decides whether the notification, keyed by tag and tag.hashCode(), is cancelled or
 * reposted with a failure message.
 */
package co.raldevio.workspace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles notification action buttons (reply, like, decline call, mark read) natively: sends the
 * request with the WebView's session cookie on a background thread, then cancels the notification
 * or replaces it with a failure note.
 */
public class NoteAction extends BroadcastReceiver {

    /** RemoteInput key for the typed reply. */
    static final String TEXT = "text";

    /** One action intent per button + tag. The action string is part of the intent match
     *  (extras are not), so each chat's buttons get distinct PendingIntents. */
    static Intent intent(Context c, String what, String tag, java.util.Map<String, String> d) {
        // For example, what "reply" with tag "c12" gives the action "co.raldevio.note.reply.c12".
        // Keys missing from d become null extras, which onReceive checks per action.
        return new Intent(c, NoteAction.class).setAction("co.raldevio.note." + what + "." + tag)
                .putExtra("what", what).putExtra("tag", tag)
                .putExtra("ch", d.get("ch")).putExtra("mid", d.get("mid"))
                .putExtra("title", d.get("title")).putExtra("call", d.get("call"));
    }

    @Override
    public void onReceive(Context ctx, Intent in) {
        String what = in.getStringExtra("what"), tag = in.getStringExtra("tag");
        String ch = in.getStringExtra("ch"), mid = in.getStringExtra("mid");
        String title = in.getStringExtra("title"), call = in.getStringExtra("call");
        if (what == null || tag == null) return; // nothing to act on
        // Only a button with an attached RemoteInput carries results; for the other actions input
        // is null and body stays empty.
        Bundle input = RemoteInput.getResultsFromIntent(in);
        CharSequence typed = input == null ? null
                : input.getCharSequence(TEXT);
        String body = typed == null ? "" : typed.toString().trim();
        if ("reply".equals(what) && body.isEmpty()) return; // blank reply: nothing to send
        // A missing or malformed call id must not become part of a request path.
        if ("decline".equals(what) && (call == null || !call.matches("[A-Za-z0-9-]{1,64}"))) return;
        // Session cookie, read fresh on each tap.
        String cookie;
        try {
            // Any failure leaves cookie null, and send() then omits the Cookie header.
            cookie = CookieManager.getInstance().getCookie(Net.INSTANCE.getBASE() + "/");
        } catch (Exception e) {
            cookie = null;
        }
        final String auth = cookie;
        // The application context outlives this receiver call, so the background thread uses it
        // instead of ctx.
        final Context app = ctx.getApplicationContext();
        // goAsync keeps the broadcast pending after onReceive returns, until pend.finish(), which
        // gives the thread time to complete the request.
        final android.content.BroadcastReceiver.PendingResult pend = goAsync();
        new Thread(() -> {
            int code = 0;
            try {
                JSONObject data = new JSONObject();
                String url;
                if ("decline".equals(what)) {
                    // call has already matched [A-Za-z0-9-]{1,64}, so it forms exactly one path
                    // segment.
                    url = "api/calls/" + call + "/leave"; data.put("how", "declined");
                } else if ("like".equals(what)) { // thumbs-up reaction on the message
                    int me = 0; // our user id, from the cached profile
                    // Any read or parse failure leaves me at 0, and the next line turns that into
                    // the failure notice.
                    try { me = new JSONObject(readAll(new File(app.getFilesDir(), "me-cache.json"))).getJSONObject("user").optInt("id"); } catch (Exception ignored) {}
                    if (me == 0 || mid == null || !mid.matches("[A-Za-z0-9_-]{1,80}")) throw new IOException("no message");
                    // The "PUT " prefix carries the method inside url, and the send line strips
                    // it. The reaction key joins the message id and the user id with "__"; for
                    // example, mid "m7" and me 3 give "m7__3".
                    data.put("emojis", new JSONArray().put("\uD83D\uDC4D")); url = "PUT api/docs/reacts/" + mid + "__" + me;
                } else if ("reply".equals(what)) { // reply addressed to the message
                    url = "api/chat/reply"; data.put("ch", ch).put("to", mid).put("text", body);
                } else { // mark the chat read
                    url = "api/chat/read"; data.put("ch", ch);
                }
                // Every action except the reaction is sent as a POST.
                code = url.startsWith("PUT ") ? send("PUT", url.substring(4), data, auth) : post(url, data, auth);
            } catch (IOException | org.json.JSONException e) {
                // Code 0 selects the no-connection message below.
                code = 0; // network unreachable or malformed → "not sent, open the app"
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Only 2xx counts as sent: 204 cancels the notification, 401 asks the user to sign
                // in, and 500 shows the generic message.
                if (code >= 200 && code < 300) {
                    nm.cancel(tag, tag.hashCode()); // same tag/id pair the notification was posted with
                } else {
                    // Signed out, offline, or any other failure.
                    String msg = code == 401 ? "Open the app and sign in, then try again."
                            : code == 0 ? "No connection. Open the app to try again."
                            : "Not sent. Open the app to try again.";
                    // On 26 and up the builder needs a channel id; the failure note is posted on
                    // "messages", created here when no push has come yet.
                    PushService.messages(nm);
                    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(app, "messages")
                            : new Notification.Builder(app);
                    b.setSmallIcon(R.drawable.ic_stat).setColor(0xFFE8850C)
                            .setContentTitle(title == null ? "Raldevio" : title)
                            .setContentText(msg).setOnlyAlertOnce(true).setAutoCancel(true);
                    // Reusing tag and tag.hashCode() replaces the original notification in place
                    // instead of adding a second one, and setOnlyAlertOnce stops the update from
                    // alerting again.
                    try { nm.notify(tag, tag.hashCode(), b.build()); }
                    catch (SecurityException ignored) {} // notification permission revoked
                }
            }
            // Reached after every caught outcome, so the pending broadcast is always released on
            // those paths.
            pend.finish();
        }).start();
    }

    /**
     * Reads the whole file as UTF-8; read returns -1 at end of file, which ends the loop.
     */
    private static String readAll(File f) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return new String(o.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static int post(String path, JSONObject body, String cookie) throws IOException {
        return send("POST", path, body, cookie);
    }

    /**
     * Appends path to the fixed base URL. The body is always written, so doOutput is set for PUT
     * as well as POST. Connecting may take up to 15 s and reading up to 20 s. A 4xx or 5xx status
     * comes back as the code; only transport failures throw IOException. The response body is
     * never read, and the connection is always disconnected.
     */
    static int send(String method, String path, JSONObject body, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Net.INSTANCE.getBASE() + "/" + path).openConnection();
        try {
            c.setRequestMethod(method); c.setConnectTimeout(15_000); c.setReadTimeout(20_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Requested-With", "raldevio");
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream o = c.getOutputStream()) { o.write(b); }
            return c.getResponseCode(); // forces the request
        } finally { c.disconnect(); }
    }
}
