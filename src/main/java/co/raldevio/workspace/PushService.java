/*
 * Turns Firebase data messages into system notifications: onNewToken hands each fresh registration
 * token to Push.remember, and onMessageReceived sends each payload down one of three paths. A
 * non-empty "clear" withdraws an earlier notification, a valid "call" id goes to ringing for a
 * full-screen incoming-call alert, and anything else with a title becomes a message notification
 * on the loud or muted channel. Channels are created lazily just before first use. Each tap or
 * button is a PendingIntent that later reaches MainActivity, CallActivity or a NoteAction
 * broadcast. The tag, or the title when no tag is sent, names the notification, so later messages
 * with the same tag replace it.
 */
package co.raldevio.workspace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/** Firebase push: data payloads (title, body, url, tag, acts) become notifications with optional
 *  Reply / 👍 / Mark as read buttons. An incoming CALL (data.call = call id) is special: it RINGS
 *  full-screen with Answer/Decline. */
public class PushService extends FirebaseMessagingService {
    /**
     * Channel id for ordinary messages; messages() creates it, and the builder below posts to it
     * unless the conversation is muted.
     */
    static final String CHANNEL = "messages";
    static final String QUIET = "quiet"; // muted conversations: shown, but silent
    static final String CALLS = "calls"; // incoming calls: ring like a phone call

    @Override
    public void onNewToken(String token) {
        Push.remember(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Every field is an optional string from the data payload, and a missing one reads as
        // null.
        Map<String, String> d = msg.getData();
        String title = d.get("title"), body = d.get("body"), url = d.get("url"), tag = d.get("tag");
        String clear = d.get("clear"); // server says: withdraw the notification with this tag
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (clear != null && !clear.isEmpty()) {
            // Message notifications are posted under their tag with the tag's hash as id, so this
            // pair matches only a notification sent with that same tag; one posted without a tag
            // uses the title's hash under "workspace" and cannot be reached this way.
            nm.cancel(clear, clear.hashCode());
            return;
        }
        // Without a title there is nothing to show, so the payload is dropped; this check runs
        // before the call branch, so a call also needs a title.
        if (title == null || title.isEmpty()) return;

        String call = d.get("call");
        // The id must be 1 to 64 letters, digits or hyphens because it is built into intent
        // actions, the tag and the API path; a value such as "a b" fails the match and the payload
        // is shown as an ordinary message instead.
        if (call != null && call.matches("[A-Za-z0-9-]{1,64}")) {
            ringing(nm, d, call, title); // incoming call: full-screen ring + Answer/Decline
            return;
        }

        boolean quietConv = "1".equals(d.get("silent")); // this conversation is muted on the server
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+ a channel must exist before a builder names it, otherwise the
            // notification is not shown.
            messages(nm);
            if (quietConv && nm.getNotificationChannel(QUIET) == null) {
                // A muted conversation shows a banner but never beeps/vibrates
                NotificationChannel c = new NotificationChannel(QUIET,
                        "Muted conversations", NotificationManager.IMPORTANCE_LOW);
                c.setDescription("Messages in conversations you muted: shown without a sound");
                nm.createNotificationChannel(c);
            }
        }
        Uri open = Uri.parse(Net.INSTANCE.getBASE() + "/");
        // A tap only opens a url that begins with the app's base address; any other or missing url
        // falls back to the base root.
        if (url != null && url.startsWith(Net.INSTANCE.getBASE())) open = Uri.parse(url);
        Intent intent = new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(open).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Example: tag "conv-9" gives request code and id "conv-9".hashCode(), so a second message
        // with that tag replaces the first notification and refreshes its tap intent through
        // FLAG_UPDATE_CURRENT.
        int req = (tag != null ? tag : title).hashCode();
        PendingIntent pi = PendingIntent.getActivity(this, req, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, quietConv ? QUIET : CHANNEL) : new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.ic_stat).setColor(0xFFE8850C)
            .setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis()).setShowWhen(true);
        // Priority and defaults only matter below API 26; from 26 on, the channel's importance
        // decides sound and banner.
        if (quietConv) nb.setPriority(Notification.PRIORITY_LOW);
        else nb.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        // Buttons, handled by NoteAction broadcasts
        String acts = d.get("acts");
        // Buttons need a tag because NoteAction.intent carries it to identify the conversation.
        // "acts" is matched by substring, so "reply,read" yields Reply, 👍 (when "mid" is present)
        // and Mark as read.
        if (acts != null && tag != null) {
            Icon ico = Icon.createWithResource(this, R.drawable.ic_stat);
            // Quick reply typed in place (the PendingIntent must be mutable to carry the typed text)
            if (acts.contains("reply")) {
                RemoteInput ri = new RemoteInput.Builder("text").setLabel("Reply").build();
                // From API 31 a PendingIntent must declare its mutability; below that, 0 leaves it
                // mutable, which RemoteInput needs in order to add the typed text.
                int mf = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                // Each button's request code mixes tag and action, so the buttons of one
                // conversation, and the same button across conversations, stay separate
                // PendingIntents.
                PendingIntent rp = PendingIntent.getBroadcast(this, (tag + "|reply").hashCode(),
                        NoteAction.intent(this, "reply", tag, d),
                        mf | PendingIntent.FLAG_UPDATE_CURRENT);
                nb.addAction(new Notification.Action.Builder(ico, "Reply", rp).addRemoteInput(ri).build());
            }
            // Quick 👍 react — one tap in the banner, no reply opened
            if (acts.contains("reply") && d.get("mid") != null) {
                PendingIntent lp = PendingIntent.getBroadcast(this, (tag + "|like").hashCode(),
                        NoteAction.intent(this, "like", tag, d),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nb.addAction(new Notification.Action.Builder(ico, "👍", lp).build());
            }
            if (acts.contains("read")) {
                PendingIntent rpi = PendingIntent.getBroadcast(this, (tag + "|read").hashCode(),
                        NoteAction.intent(this, "read", tag, d),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nb.addAction(new Notification.Action.Builder(ico, "Mark as read", rpi).build());
            }
        }
        // Posting under the same tag and req that the clear path rebuilds lets a later "clear"
        // find this notification.
        try { nm.notify(tag != null ? tag : "workspace", req, nb.build()); }
        catch (SecurityException ignored) { /* POST_NOTIFICATIONS not granted yet */ }
    }

    /** The "messages" channel, which NoteAction's failure notes and Reminders post on too. */
    static void messages(NotificationManager nm) {
        // The null check skips creation once the channel exists, so the name, description and
        // importance here only take effect the first time.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL,
                    "Messages and notifications", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Messages, mentions, tasks, approvals and meetings");
            nm.createNotificationChannel(c);
        }
    }

    /** Incoming call: full-screen ring (shows over the lock screen + wakes the screen) with
     *  Answer/Decline. */
    private void ringing(NotificationManager nm, Map<String, String> d,
                         String id, String title) {
        // Sound, vibration and lock-screen visibility are fixed when the channel is first created,
        // since this block is skipped once it exists; changing them here does not affect devices
        // that already have the channel.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CALLS) == null) {
            NotificationChannel c = new NotificationChannel(CALLS,
                    "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Voice and video calls from Messages");
            c.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
                    new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            c.enableVibration(true);
            c.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(c);
        }
        String tag = "call-" + id;
        String ch = d.get("ch") == null ? "" : d.get("ch");
        // One hash gives three request codes: base for the ring screen, base + 1 for Answer and
        // base + 2 for Decline, so the three PendingIntents never overwrite one another.
        int base = tag.hashCode();
        Uri open = Uri.parse(Net.INSTANCE.getBASE() + "/#/messages/" + Uri.encode(ch));
        // Strips the first word, then the call prefix: "Incoming Video call from Design team"
        // becomes "Design team" and sets video. A title with no leading word, such as "Video call
        // from Design team", loses "Video " in the first step and stays "call from Design team".
        String who = title.replaceFirst("^\\S+\\s+", "");
        who = who.replaceFirst("^(Video|Voice) call from ", "");
        boolean video = title.contains("Video call");

        // Full-screen intent target — rings the dialog over the lock screen
        Intent full = new Intent(this, CallActivity.class)
                .setAction("co.raldevio.ring." + id)
                .putExtra("id", id).putExtra("ring", true)
                .putExtra("video", video).putExtra("title", who)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Answer → straight into the call; Decline → NoteAction broadcast
        Intent ans = new Intent(this, CallActivity.class)
                .setAction("co.raldevio.answer." + id)
                .putExtra("id", id).putExtra("answer", true)
                .putExtra("video", video).putExtra("title", who)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each intent's action carries the call id, so intents for different calls are not equal,
        // and FLAG_UPDATE_CURRENT cannot rewrite one call's extras with another's.
        PendingIntent fullPi = PendingIntent.getActivity(this, base, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent ansPi = PendingIntent.getActivity(this, base + 1, ans,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decPi = PendingIntent.getBroadcast(this, base + 2,
                NoteAction.intent(this, "decline", tag, d),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CALLS) : new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.ic_stat).setColor(0xFF34C759)
                .setContentTitle(who)
                .setContentText("Workspace " + (video ? "video" : "voice") + " call")
                .setContentIntent(fullPi).setFullScreenIntent(fullPi, true)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true).setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis()).setShowWhen(true);
        // Stop ringing on our own if unanswered after 45 s
        if (Build.VERSION.SDK_INT >= 26) nb.setTimeoutAfter(45000);
        else nb.setDefaults(Notification.DEFAULT_ALL); // no channels: sound/vibration via defaults
        Notification n;
        try {
            // From API 31 CallStyle draws the Decline and Answer buttons itself, so actions are
            // added by hand only below 31 and in the fallback.
            if (Build.VERSION.SDK_INT >= 31) {
                nb.setStyle(Notification.CallStyle.forIncomingCall(
                        new android.app.Person.Builder().setName(who).setImportant(true).build(),
                        decPi, ansPi));
            } else {
                nb.addAction(new Notification.Action.Builder(null, "Decline", decPi).build());
                nb.addAction(new Notification.Action.Builder(null, "Answer", ansPi).build());
            }
            n = nb.build();
        } catch (RuntimeException e) {
            // A malformed CallStyle must not drop the ring — plain notification + Answer/Decline
            nb.setStyle(null);
            nb.addAction(new Notification.Action.Builder(null, "Decline", decPi).build());
            nb.addAction(new Notification.Action.Builder(null, "Answer", ansPi).build());
            n = nb.build();
        }
        // Below API 26 there are no channels, so the insistent flag repeats the default sound
        // until the notification is cancelled or opened.
        if (Build.VERSION.SDK_INT < 26) n.flags |= Notification.FLAG_INSISTENT; // loop the ring
        // Wake the screen for ~15 s while it rings; released on timeout
        try {
            // Any failure in getting or acquiring the wake lock is ignored so the ring is still
            // posted; the timed acquire releases the lock by itself after 15 s.
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            @SuppressWarnings("deprecation")
            android.os.PowerManager.WakeLock wl = pm.newWakeLock(
                    android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | android.os.PowerManager.ON_AFTER_RELEASE, "workspace:ring");
            wl.acquire(15000);
        } catch (Exception ignored) {}
        // Posted under the "call-" tag, which is the same tag Decline's NoteAction intent carries.
        try { nm.notify(tag, base, n); }
        catch (SecurityException ignored) { /* POST_NOTIFICATIONS not granted yet */ }
        // When unlocked and allowed to draw over other apps, open the ring screen directly
        boolean locked = false;
        // If the keyguard state cannot be read, the device counts as unlocked.
        try { locked = ((android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked(); }
        catch (Exception ignored) {}
        // Locked devices rely on the full-screen intent. The direct start needs the overlay
        // permission, and any refusal is ignored because the notification already rings.
        if (!locked && Settings.canDrawOverlays(this)) {
            try { startActivity(full); } catch (Exception ignored) {}
        }
        // Tell the server the call reached this device
        try {
            // Sends the WebView's session cookie for the base address with an empty JSON body;
            // errors are ignored, so a failed report never stops the ring.
            NoteAction.post("api/calls/" + id + "/reached", new JSONObject(),
                    android.webkit.CookieManager.getInstance().getCookie(Net.INSTANCE.getBASE() + "/"));
        } catch (Exception ignored) {}
    }
}
