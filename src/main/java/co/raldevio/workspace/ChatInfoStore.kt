package co.raldevio.workspace

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Channel documents: every change is the doc PUT back minus the server's fields (the server keeps id, rev, updatedAt and updatedBy itself). */
object Chans {
    private val lock = Mutex()
    // The last doc PUT for each chat, with the cached copy it was built on: until a sync replaces that copy, the
    // next change builds on what was sent, so that two changes in a row (a name, then an about) both stay.
    private val sent = HashMap<String, Pair<String, JSONObject>>()
    suspend fun put(chan: Chan, mutate: (JSONObject) -> Unit) = lock.withLock {
        val cached = chan.raw.toString()
        // Round-trip through a string to get a separate copy, so neither the key removal nor mutate
        // touches chan.raw.
        val raw = JSONObject(sent[chan.id]?.takeIf { it.first == cached }?.second?.toString() ?: cached)
        // These keys are dropped before mutate runs, so mutate can still set any of them if it needs
        // to.
        listOf("id", "rev", "updatedAt", "updatedBy").forEach { raw.remove(it) }
        mutate(raw)
        Net.put("/api/docs/channels/${chan.id}", raw)
        sent[chan.id] = cached to raw
        Store.nudge()
    }
    suspend fun put(id: String, change: (JSONObject) -> Unit) = put(Store.data.value.chans[id] ?: throw Exception("No such chat."), change)
    // A null about leaves the stored one as it is.
    suspend fun update(id: String, name: String, about: String?) = put(id) { it.put("name", name); if (about != null) it.put("about", about) }
    fun refresh(ctx: Context) = Store.nudge()
    suspend fun leave(id: String) = moderate(id, "remove", Store.data.value.me?.id ?: 0, null)
    /** Only "remove" is used: the person leaves the members list. */
    suspend fun moderate(id: String, action: String, uid: Int, arg: String?) {
        require(action == "remove") { "Unknown action $action" }
        members(id) { it - uid }
    }
    suspend fun members(id: String, change: (List<Int>) -> List<Int>) = put(id) { raw ->
        val a = raw.optJSONArray("members") ?: JSONArray()
        raw.put("members", JSONArray(change((0 until a.length()).map { a.optInt(it) }).distinct()))
    }
}

/** The app's theme as chosen in Looks; "system" follows the phone's night mode. */
object Prefs {
    class Theme(val isDark: Boolean)
    val currentTheme get() = Theme(when (Looks.mode.value) {
        "dark" -> true; "light" -> false
        else -> (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    })
}

/** Full profiles fetched from /api/chat/people/{uid}, kept for the phone line of a DM's info. */
val profiles = mutableStateMapOf<Int, JSONObject>()
suspend fun Store.profile(uid: Int): JSONObject = Net.get("/api/chat/people/$uid").also { profiles[uid] = it }

fun Store.userName(p: Person) = p.displayName
fun Store.seenAt(uid: Int) = data.value.people[uid]?.seen ?: ""
fun Store.isOnline(uid: Int) = seenText(seenAt(uid)) == "online"
fun Store.phone(uid: Int) = profiles[uid]?.optString("workPhone") ?: ""
/** The chat's web link, as the deep links read it. */
fun Store.chanPublic(id: String) = "${Net.BASE}/#/messages/$id"

/** Chat commands: "/name x" and "/about x" change the channel document; anything else is sent. */
suspend fun Store.say(c: Chan, text: String): String? = try {
    when {
        text.startsWith("/name ") -> Chans.update(c.id, text.removePrefix("/name ").trim(), null)
        text.startsWith("/about ") -> Chans.put(c.id) { it.put("about", text.removePrefix("/about ").trim()) }
        else -> send(c.id, text)
    }
    null
} catch (e: Exception) { e.message }

suspend fun Store.remove(c: Chan, p: Person): String? = try { Chans.moderate(c.id, "remove", p.id, null); null } catch (e: Exception) { e.message }
suspend fun Store.leave(c: Chan, me: Int): String? = try { Chans.moderate(c.id, "remove", me, null); null } catch (e: Exception) { e.message }
suspend fun Store.invite(c: Chan, ids: List<Int>): String? = try { Chans.members(c.id) { it + ids }; null } catch (e: Exception) { e.message }
/** Channels take followers as members. */
suspend fun Store.follow(c: Chan, uid: Int): String? = invite(c, listOf(uid))

/** Sets the chat photo: the picture is uploaded as it is and the channel's photo points at the file. */
suspend fun Store.upload(c: Chan, name: String, input: InputStream, mime: String): String? = try {
    val data = withContext(Dispatchers.IO) { Base64.encodeToString(input.readBytes(), Base64.NO_WRAP) }
    val f = Net.post("/api/chat/upload", JSONObject().put("channel", c.id).put("name", name).put("mime", mime).put("data", data))
    Chans.put(c.id) { it.put("photo", "/api/files/" + f.optString("id")) }
    null
} catch (e: Exception) { e.message }

/** A person's photo: the server keeps a version in `photo` and serves the picture itself. */
fun fillPhoto(uid: Int, photo: String): String? = when {
    photo.isBlank() -> null
    photo.startsWith("data:") || photo.startsWith("http") || photo.startsWith("/") -> photo
    else -> Net.BASE + "/api/people/$uid/photo?v=" + Uri.encode(photo)
}
fun userAvatar(id: Int) = fillPhoto(id, Store.data.value.people[id]?.photo ?: "")

// The colour Avatar picks from a name.
fun avatarColor(p: Person) = Color(tints[Math.floorMod(p.name.hashCode(), tints.size)])

/** Opens a shared file: the copy on the phone, else the server's. */
fun openFileOf(ctx: Context, f: JSONObject) { if (!Big.open(ctx, f)) SharedTabOpenUrl(ctx, Net.fileUrl(f.optString("id")))() }
/** Opens what a message shares: its first file, else its first link. */
fun openMedia(ctx: Context, m: Msg) {
    m.files.firstOrNull()?.let { openFileOf(ctx, it); return }
    Regex("https?://[^\\s<>()\"']+").find(m.body)?.let { SharedTabOpenUrl(ctx, it.value)() }
}

/** "14:05" for today's messages, else the date. */
fun String.shortTime() = if (dayOf(this) == "Today") clockOf(this) else timeOf(this)
