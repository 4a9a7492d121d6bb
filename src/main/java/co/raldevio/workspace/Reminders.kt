/*
 * Stores message reminders as one JSON array string in private shared preferences and schedules an
 * alarm for each. add writes the entry before arming it, and every alarm is a broadcast to
 * RemindReceiver that carries the reminder id. fire looks that id up, deletes the entry and then
 * posts a notification that opens the message. remove cancels the matching alarm and deletes the
 * entry. rearm schedules every stored entry again from the saved times.
 */
package co.raldevio.workspace

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.time.ZonedDateTime

/** Message reminders kept in shared preferences and fired by alarms,
 *  exact ones where the system allows them. */
object Reminders {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE)
    /**
     * Any parse failure reads as an empty list, so the next save overwrites whatever was stored.
     */
    fun all(ctx: Context): List<JSONObject> = try { JSONArray(prefs(ctx).getString("list", "[]")).let { a -> List(a.length()) { a.getJSONObject(it) } } } catch (e: Exception) { emptyList() }
    private fun save(ctx: Context, l: List<JSONObject>) = prefs(ctx).edit().putString("list", JSONArray(l).toString()).apply()

    /** Schedule a reminder for message m at time [at]. */
    fun add(ctx: Context, m: Msg, chatName: String, at: ZonedDateTime) {
        // The id is the message id plus the epoch second, such as "abc@1000". Scheduling the same
        // message for the same second replaces the old entry, while a different time adds a second
        // reminder.
        val id = "${m.id}@${at.toEpochSecond()}"
        // Blank text falls back to a placeholder that depends on whether the message has files.
        val body = m.body.ifBlank { if (m.files.isNotEmpty()) "📎 a file" else "a message" }
        // The time is stored in milliseconds, so any sub-second part of at is dropped. The text is
        // cut to 300 characters.
        val o = JSONObject().put("id", id).put("ch", m.channel).put("mid", m.id)
            .put("chat", chatName).put("by", m.by).put("text", body.take(300)).put("at", at.toEpochSecond() * 1000)
        save(ctx, all(ctx).filter { it.optString("id") != id } + o)
        // Arming comes after saving, so a fired alarm can find its entry.
        arm(ctx, o)
    }

    fun remove(ctx: Context, id: String) {
        // The alarm is cancelled only if the id is still stored. The PendingIntent is rebuilt from
        // the entry so that it matches the armed one.
        all(ctx).firstOrNull { it.optString("id") == id }?.let {
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(ctx, it))
        }
        save(ctx, all(ctx).filter { it.optString("id") != id })
    }

    /** Re-arm every stored reminder. */
    fun rearm(ctx: Context) { all(ctx).forEach { arm(ctx, it) } }

    /**
     * The action includes the id, so intents for different reminders stay distinct even when two
     * ids have the same hashCode request code. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing match.
     */
    private fun pi(ctx: Context, o: JSONObject): PendingIntent = PendingIntent.getBroadcast(
        ctx, o.optString("id").hashCode(),
        Intent(ctx, RemindReceiver::class.java).setAction("co.raldevio.remind." + o.optString("id"))
            .putExtra("id", o.optString("id")),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun arm(ctx: Context, o: JSONObject) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A time already in the past is pushed to 2 seconds from now. For example, a stored time
        // one minute ago fires about 2 s after arming.
        val at = maxOf(o.optLong("at"), System.currentTimeMillis() + 2000)
        // From API 31 on, the alarm falls back to the inexact idle-allowed call when exact alarms
        // are not permitted.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx, o))
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx, o))
    }

    /** Fire one reminder's notification, drop it from the list. */
    fun fire(ctx: Context, id: String) {
        // An id that is no longer stored, for example after remove, ends here without a
        // notification.
        val o = all(ctx).firstOrNull { it.optString("id") == id } ?: return
        // The entry is deleted before posting, so each reminder notifies at most once.
        save(ctx, all(ctx).filter { it.optString("id") != id })
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        PushService.messages(nm)   // the channel this posts on, if no push created it yet
        // This deep link carries the channel and the URL-encoded message id. SINGLE_TOP lets a
        // running top activity take it.
        val open = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("${Net.BASE}/#/messages/${o.optString("ch")}?m=${Uri.encode(o.optString("mid"))}"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only the first word of the sender's name is shown before the text.
        val b = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, "messages") else Notification.Builder(ctx))
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFE8850C.toInt())
            .setContentTitle("⏰ Reminder · ${o.optString("chat")}")
            .setContentText("${o.optString("by").substringBefore(' ')}: ${o.optString("text")}")
            .setStyle(Notification.BigTextStyle().bigText("${o.optString("by").substringBefore(' ')}: ${o.optString("text")}"))
            .setContentIntent(PendingIntent.getActivity(ctx, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
        // The "remind" tag with the id's hash keeps these notifications apart from others. A
        // SecurityException from posting is swallowed, and by then the entry is already gone.
        try { nm.notify("remind", id.hashCode(), b.build()) } catch (e: SecurityException) { }
    }
}
