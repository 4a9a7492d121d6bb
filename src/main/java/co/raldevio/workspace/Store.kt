/*
 * Holds the signed-in user's chat workspace as one immutable snapshot in a state flow and keeps it
 * current from a server. start restores the saved outbox and paints the cached profile, people and
 * chats from disk. It then runs a single loop that signs in through loadMe and repeats syncOnce,
 * which merges delta changes keyed by rev into fresh maps and writes them back to disk after a
 * debounce. Writes such as send, edit, react and preference toggles change the snapshot first,
 * then call the server and nudge the loop so the next pass fetches the result. New messages go
 * through an outbox map that pump sends one at a time in queue order, while pending holds their
 * optimistic copies until a sync delivers the server's version.
 */
package co.raldevio.workspace

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coroutines it starts itself run on the main dispatcher, except the debounced cache write, which
 * runs on IO.
 */
object Store {
    /**
     * Writable snapshot; updates in this object replace it with a copy() instead of changing the
     * held value, so collectors of data see each change.
     */
    val _data = MutableStateFlow(Data())
    val data: StateFlow<Data> = _data
    private var prefs: SharedPreferences? = null
    /**
     * SupervisorJob keeps one failed child, such as a nudge or the cache write, from cancelling
     * the sync loop and the other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null
    /**
     * Setting it true after false sends a wake signal, which releases the loop waiting at the top
     * of each pass for the app to become visible.
     */
    @Volatile var visible = true      // foreground refresh only while looking
        set(v) { val old = field; field = v; if (v && !old) wake.trySend(Unit) }
    /**
     * Switching it on also signals wake, so an event-driven wait of up to 60 s ends at once and
     * the next waits use the 1 s cadence.
     */
    @Volatile var fast = false    // chat open: tighter near-realtime ping
        set(v) { val old = field; field = v; if (v && !old) wake.trySend(Unit) }
    /**
     * Conflated: it holds at most one undelivered signal, so trySend never suspends and several
     * sends before the loop reads collapse into one wake.
     */
    val wake = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)
    /**
     * Sent as since in each sync request and replaced by the rev in the response; stop and a
     * failed cache read reset it to 0.
     */
    var rev = 0L              // last-seen docs revision (delta sync)
    /**
     * Reset to 0 by any pass that ends without an exception; each failed pass adds 2 s to the
     * loop's wait.
     */
    var failures = 0          // consecutive failed syncs (for backoff)

    // Dropdown option lists, fetched from the server so they follow whatever
    // the admin configures (labels, quick reactions). Reactions have defaults until then.
    val labels = MutableStateFlow<List<JSONObject>>(emptyList())
    /**
     * loadMe replaces these only when the server config lists at least one reaction, so an empty
     * list keeps the defaults.
     */
    val reactions = MutableStateFlow(listOf("👍", "❤️", "😂", "🎉", "👀", "🙏", "✅", "🔥"))

    // Outbox: new messages are shown instantly with pending=true and sent in
    // the background. Survives restarts (persisted) and retries until it lands.
    val pending = LinkedHashMap<String, Msg>()
    /**
     * A payload leaves the queue only after a post that does not throw; a failure keeps it queued.
     */
    val outbox = LinkedHashMap<String, JSONObject>()   // id → message payload
    /**
     * Rewrites the whole outbox as one JSON object keyed by id; called after every change so start
     * can restore what was still unsent.
     */
    fun saveOutbox() {
        prefs?.edit()?.putString("outbox", JSONObject().also { o -> outbox.forEach { (k, v) -> o.put(k, v) } }.toString())?.apply()
    }
    /**
     * Single-flight flag: while one pump coroutine runs, further pump() calls return at once;
     * finally clears it even when the coroutine is cancelled.
     */
    var pumping = false
    fun pump() {
        if (pumping) return
        pumping = true
        scope.launch {
            try {
                // Ids that failed during this run are skipped for the rest of it, so the run ends
                // once every remaining id has failed once; the pump() made on each sync pass tries
                // them all again.
                val failed = HashSet<String>()
                while (true) {
                    // send the earliest queued message that hasn't failed THIS round → FIFO, so a later item never uploads its file before an earlier one
                    val id = outbox.keys.firstOrNull { it !in failed } ?: break
                    // Covers an id that no longer maps to a payload: the outbox is saved again and
                    // the loop picks the next id.
                    val payload = outbox[id] ?: run { saveOutbox(); continue }
                    try {
                        Net.post("/api/chat/send", payload)
                        // After success the optimistic copy stays in the snapshot; removing it
                        // from pending only stops syncOnce from re-adding it, and nudge asks for a
                        // pass that brings the server copy.
                        outbox.remove(id); saveOutbox()
                        pending.remove(id)
                        nudge()
                    } catch (e: Exception) {
                        failed.add(id)
                        // mark this queued message failed for the user to see + resend
                        pending[id]?.let { bad ->
                            pending[id] = bad.copy(pending = false, error = (e.message ?: "Failed to send").take(80))
                            _data.value = _data.value.copy(msgs = _data.value.msgs + (id to pending[id]!!))
                        }
                        // Pauses 2 s after each failure before trying the next queued id.
                        delay(2000)
                    }
                }
            } finally { pumping = false }
        }
    }
    /** Re-queue a failed message for another try. */
    fun retry(m: Msg) {
        // Copies raw through a string so removing fields does not touch the Msg being retried.
        val raw = JSONObject(m.raw.toString())
        listOf("by", "byId", "createdAt").forEach { raw.remove(it) }   // strip the locally stamped fields before re-sending (the client id stays)
        // Shown as pending again with the error cleared before the payload goes back to the
        // outbox.
        pending[m.id] = m.copy(pending = true, error = "")
        _data.value = _data.value.copy(msgs = _data.value.msgs + (m.id to pending[m.id]!!))
        // After a failed send the id is still in the outbox, so this replaces its payload and
        // keeps its queue position; pump then starts a new run in which it is no longer marked
        // failed.
        outbox[m.id] = raw; saveOutbox(); pump()
    }
    /** Drop a failed message entirely. */
    fun discard(m: Msg) {
        // Removed from the display copies, the send queue and the saved outbox, so neither pump
        // nor a restart sends it.
        pending.remove(m.id); outbox.remove(m.id); saveOutbox()
        _data.value = _data.value.copy(msgs = _data.value.msgs - m.id)
    }

    fun start(ctx: Context) {
        // Returns while the loop is still active, so repeated calls neither start a second loop
        // nor reload the outbox.
        if (loop?.isActive == true) return
        // prefs and appCtx are set first because the outbox restore and quickStart read them.
        prefs = ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE)
        appCtx = ctx.applicationContext
        // restore the offline outbox
        try {
            // A missing or unreadable saved outbox leaves the queue as it is; an entry that is not
            // an object stops the restore of entries after it.
            val saved = JSONObject(prefs?.getString("outbox", "{}") ?: "{}")
            for (k in saved.keys()) outbox[k] = saved.getJSONObject(k)
        } catch (_: Exception) {}
        quickStart()   // paint cached people instantly, before any network round-trip
        // loadMe runs once before the loop, so the first pass can already sync when sign-in
        // succeeded.
        loop = scope.launch { loadMe(); while (true) {
            // In the background the loop sleeps until the app is looked at again.
            while (!visible) wake.receive()
            try {
                // Offline only sets the status; no request is made and failures is reset below.
                if (!online()) net.value = "offline"
                else if (_data.value.me == null) loadMe()      // (re)try login until it works
                else { syncOnce(); pump(); nudge(); net.value = "ok" }
                failures = 0
            } catch (e: Net.Failed) {
                // the server refused the session (401): drop every stale screen; any other refusal counts as a failed pass
                if (_data.value.me != null) { if (e.code == 401) _data.value = Data(error = "signed-out") else { failures++; net.value = "offline" } }
            } catch (_: Exception) { if (_data.value.me != null) { failures++; net.value = "offline" } }
            // adaptive wait: near-realtime when a chat is open, otherwise event-driven
            val t0 = System.currentTimeMillis()
            // Chat open: 1 s plus 2 s per failure, so three failures wait 7 s; otherwise failures
            // alone give 4 s plus 2 s each, for example 8 s after two.
            if (fast || failures > 0) delay((if (fast) 1000L else 4000L) + failures.toLong() * 2000L)
            else { withTimeoutOrNull(60_000) { wake.receive() }; while (wake.tryReceive().isSuccess) Unit; if (System.currentTimeMillis() - t0 < 800) delay(8000) }
        } }
    }

    /**
     * Set only to "ok" or "offline", and only by the loop.
     */
    val net = MutableStateFlow("ok")

    // connectivity check
    private var appCtx: Context? = null
    /**
     * True when the system reports any active network; it says nothing about the server, and is
     * false before start sets appCtx.
     */
    fun online(): Boolean = (appCtx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager)?.activeNetwork != null

    /** Wipe the on-disk caches and reset the state. */
    fun stop() {
        // Remove the private chat, profile and people caches.
        appCtx?.filesDir?.listFiles()?.filter {
            (it.name.startsWith("chat-cache-")) || it.name == "me-cache.json" || it.name == "people-cache.json"
        }?.forEach { it.delete() }
        appCtx?.let { Uploads.clear(it); Widget.clear(it) }
        // Unsent messages belong to the account that wrote them: the next one to sign in must not send them.
        pending.clear(); outbox.clear(); saveOutbox()
        // Cancelling the loop lets a later start run again, since start only checks whether the
        // loop is active; rev 0 makes the next sync start from nothing.
        loop?.cancel(); loop = null; rev = 0L
        // visible, fast, labels, reactions, depts, calendar and admin are not reset here.
        _data.value = Data()
    }

    /** Call after a write so feed + other tabs see it quickly (cache-invalidate + wake).
     *  Runs in its own coroutine so it isn't blocked by the active sync's network call. */
    fun nudge() { scope.launch { repeat(2) { kotlin.runCatching { Net.get("/api/docs/invalidate") } }; wake.trySend(Unit) } }

    /**
     * Department key to name, built by loadMe from each entry's k and n fields.
     */
    var depts: Map<String, String> = emptyMap()
    /**
     * Set by loadMe from caps.sec.calendar in the profile, or empty when absent.
     */
    var calendar = ""
    /**
     * True when the profile's role is super_admin or admin.
     */
    var admin = false

    /** Re-fetch the people list, keeping the titles already known. */
    suspend fun refreshPeople() {
        try {
            // A response without a people array leaves the map unchanged.
            val people = Net.get("/api/chat/people").optJSONArray("people") ?: return
            val cur = HashMap(_data.value.people)
            for (i in 0 until people.length()) {
                val p = people.getJSONObject(i)
                val id = p.optInt("id")
                // The live list carries no title, so each person keeps the one already known;
                // someone new gets an empty title.
                val keepTitle = cur[id]?.title ?: ""
                cur[id] = Person(id, p.optString("name"), keepTitle, p.optString("photo"), p.optString("seen"), p.optString("rank"))
            }
            // Only adds or updates; people missing from the response stay in the map.
            _data.value = _data.value.copy(people = cur)
        } catch (_: Exception) {}
    }

    /**
     * Lets callers make sure a user is loaded without waiting for the loop.
     */
    suspend fun ensureMe() { if (_data.value.me == null) loadMe() }

    /** Instant offline-first start: paint the cached people + cached chats from
     *  disk synchronously, BEFORE any network, so a cold start shows data at once. */
    private fun quickStart() {
        val ctx = appCtx ?: return
        // Skipped once a user is set, so it never overwrites what loadMe produced.
        if (_data.value.me != null) return
        try {
            val cached = java.io.File(ctx.filesDir, "me-cache.json")
            // Without a cached profile nothing is painted; the people cache alone is not used.
            if (!cached.exists()) return
            val meJ = JSONObject(cached.readText()).getJSONObject("user")
            val map = HashMap<Int, Person>()
            java.io.File(ctx.filesDir, "people-cache.json").takeIf { it.exists() }?.let { pf ->
                val arr = org.json.JSONArray(pf.readText())
                // Titles are read straight from the file here because loadMe writes the merged
                // list with titles included.
                for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); map[o.optInt("id")] = Person(o.optInt("id"), o.optString("name"), o.optString("title"), o.optString("photo"), o.optString("seen"), o.optString("rank")) }
            }
            _data.value = _data.value.copy(me = person(meJ), people = map)
            // Channels, messages and reactions come from the per-user cache file of the cached
            // user's id.
            loadCache(meJ.optInt("id"))   // cached chats paint instantly too
        } catch (_: Exception) {}
    }

    suspend fun loadMe() {
        val ctx = appCtx
        val cached = ctx?.let { java.io.File(it.filesDir, "me-cache.json") }
        var authFailed: Net.Failed? = null
        try {
            // Try the network, falling back to the last cached snapshot when it fails.
            val meJ: JSONObject = try {
                // A successful fetch overwrites me-cache.json, which quickStart reads on the next
                // cold start.
                Net.get("/api/me").also { j -> cached?.let { runCatching { it.writeText(j.toString()) } } }
            } catch (e: Net.Failed) { throw e }   // auth problem → real sign-out, never fall back
            catch (e: Exception) { if (cached?.exists() == true) JSONObject(cached.readText()) else throw e }

            val map = HashMap<Int, Person>()
            val cachedPeople = meJ.optJSONArray("people") ?: org.json.JSONArray()
            // Starts from the people list embedded in the profile, the one that carries titles.
            for (i in 0 until cachedPeople.length()) { val p = cachedPeople.getJSONObject(i); map[p.optInt("id")] = person(p) }
            // overlay presence from the live people list (status dots)
            try {
                val people = Net.get("/api/chat/people").optJSONArray("people")
                if (people != null) for (i in 0 until people.length()) {
                    val p = people.getJSONObject(i); val id = p.optInt("id")
                    // Live entries override name, photo, seen and rank but keep the title from the
                    // profile list.
                    map[id] = Person(id, p.optString("name"), map[id]?.title ?: "", p.optString("photo"), p.optString("seen"), p.optString("rank"))
                }
            } catch (_: Exception) {}
            // getJSONObject throws when user is missing, ending this attempt before me is set.
            admin = setOf("super_admin", "admin").contains(meJ.getJSONObject("user").optString("role"))
            // Each department object maps its k to its n; non-object entries are skipped.
            meJ.optJSONArray("departments")?.let { a -> depts = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.associate { it.optString("k") to it.optString("n") } }
            calendar = meJ.optJSONObject("caps")?.optJSONObject("sec")?.optString("calendar") ?: ""
            // Setting me is what moves the loop from loadMe to syncOnce.
            _data.value = _data.value.copy(me = person(meJ.getJSONObject("user")), people = map)
            // cache people so the next cold start paints instantly offline-first
            if (ctx != null) runCatching {
                val arr = org.json.JSONArray(); map.values.forEach { arr.put(JSONObject().apply { put("id", it.id); put("name", it.name); put("title", it.title); put("photo", it.photo); put("seen", it.seen); put("rank", it.rank) }) }
                // Written with titles so quickStart can rebuild the full people map offline.
                java.io.File(ctx.filesDir, "people-cache.json").writeText(arr.toString())
            }
        } catch (e: Net.Failed) { authFailed = e } catch (_: Exception) {}
        // Only a 401 clears the snapshot; other refusals leave current data as is.
        if (authFailed?.code == 401) { _data.value = Data(error = "signed-out") }
        try {
            // Config is fetched even after a failed sign-in, so reactions and labels can still
            // update.
            val cfg = Net.get("/api/chat/config")
            cfg.optJSONArray("reactions")?.let { if (it.length() > 0) reactions.value = (0 until it.length()).map { i -> it.getString(i) } }
            // Non-object label entries are skipped.
            cfg.optJSONArray("labels")?.let { a -> labels.value = (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) } }
        } catch (_: Exception) {}
    }

    /**
     * Passes only four fields, so seen and rank are left to Person's own defaults for these
     * entries.
     */
    private fun person(p: JSONObject) = Person(p.optInt("id"), p.optString("name"), p.optString("title"), p.optString("photo"))

    suspend fun syncOnce() {
        val s = Net.get("/api/sync?since=$rev&only=channels,messages,reacts,chatprefs")
        // When the server answers full, the maps start empty and the changes rebuild them;
        // otherwise they are copied from the current snapshot and patched.
        val full = s.optBoolean("full")
        val cur = _data.value
        val chans = if (full) HashMap<String, Chan>() else HashMap(cur.chans)
        val msgs = if (full) HashMap<String, Msg>() else HashMap(cur.msgs)
        // Inner maps are copied too, so edits here never touch the snapshot still being shown.
        val reacts = if (full) HashMap<String, HashMap<Int, List<String>>>() else HashMap(cur.reacts.mapValues { HashMap(it.value) })
        var prefs = cur.prefs
        val myId = cur.me?.id ?: 0
        s.optJSONArray("changes")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Each change names a collection and an id; a missing data object means the
                // document was deleted.
                val change = arr.getJSONObject(i); val coll = change.optString("coll"); val id = change.optString("id"); val d = change.optJSONObject("data")
                when (coll) {
                    "channels" -> if (d == null) chans.remove(id) else chans[id] = chan(id, d)
                    "messages" -> if (d == null) msgs.remove(id) else { msgs[id] = msg(id, d); pending.remove(id) }   // server-truth replaces the optimistic copy
                    "reacts" -> { val mid = id.substringBeforeLast("__"); val u = id.substringAfterLast("__").toIntOrNull()
                        if (u != null) { val byUser = HashMap(reacts[mid] ?: emptyMap<Int, List<String>>())
                            // A delete or an empty emoji list removes that user's reaction;
                            // otherwise the list replaces theirs.
                            if (d == null || d.optJSONArray("emojis").let { it == null || it.length() == 0 }) byUser.remove(u) else byUser[u] = (0 until d.optJSONArray("emojis")!!.length()).map { d.optJSONArray("emojis")!!.getString(it) }
                            reacts[mid] = byUser } }
                    "chatprefs" -> if (d != null && id == myId.toString()) prefs = laterSeen(prefs, d)
                }
            }
        }
        // keep still-pending messages visible until the server catches up
        for (p in pending.values) if (!msgs.containsKey(p.id)) msgs[p.id] = p
        // Rebuilt from each response, so entries vanish once the server stops listing them.
        val typing = HashMap<String, List<String>>()
        s.optJSONObject("typing")?.let { t -> t.keys().forEach { k -> val a = t.getJSONArray(k); typing[k] = (0 until a.length()).map { a.getString(it) } } }
        // Keeps the previous rev when the response has none.
        rev = s.optLong("rev", rev)
        // Built on cur, read at the start, so each successful pass sets loaded and clears error.
        _data.value = cur.copy(chans = chans, msgs = msgs, reacts = reacts, prefs = prefs, typing = typing, loaded = true, error = "")
        // hand live call state to Calls
        s.optJSONArray("calls")?.let { Calls.ringing(it) }
        // Schedules the disk cache write after every pass.
        saveSoon()
        appCtx?.let { Widget.refresh(it) }
    }

    // ── per-user on-disk cache (instant boot, offline) ──────────────────────
    private var saveJob: Job? = null
    /**
     * Needs appCtx from start; one file per user id.
     */
    fun cacheFile(uid: Int) = File(appCtx!!.filesDir, "chat-cache-$uid.json")
    private fun saveSoon() {
        // Nothing is saved without a signed-in user.
        val me = _data.value.me?.id ?: return
        if (appCtx == null) return
        // Each call cancels the waiting write, so only the last call in a burst writes, 1.2 s
        // after it.
        saveJob?.cancel()
        saveJob = scope.launch(Dispatchers.IO) {
            delay(1200)                 // debounce: one write per activity burst
            try {
                // Read when the delay ends, not when scheduled, so the file holds the latest
                // state.
                val snap = _data.value
                // loadCache checks v and me, so a file from another user or format is ignored.
                val out = JSONObject(); out.put("v", 1); out.put("me", me); out.put("rev", rev)
                out.put("chans", JSONObject().also { o -> snap.chans.forEach { (k, v) -> o.put(k, v.raw) } })
                out.put("msgs", JSONObject().also { o -> snap.msgs.forEach { (k, v) -> o.put(k, v.raw) } })
                // Reactions are stored as user-id strings to emoji arrays; loadCache turns the
                // keys back into ints.
                out.put("reacts", JSONObject().also { o -> snap.reacts.forEach { (k, v) -> o.put(k, JSONObject().also { m -> v.forEach { (uid, e) -> m.put(uid.toString(), org.json.JSONArray(e)) } }) } })
                out.put("prefs", snap.prefs)
                val f = cacheFile(me); val tmp = File(f.parentFile, f.name + ".tmp")
                tmp.writeText(out.toString()); tmp.renameTo(f)   // atomic
            } catch (_: Exception) {}
        }
    }
    /** Hydrate the workspace from cache for this user (synchronously-ish at start). */
    fun loadCache(me: Int) {
        if (appCtx == null) return
        if (_data.value.chans.isNotEmpty()) return       // live data already present
        try {
            val f = cacheFile(me); if (!f.exists()) return
            val o = JSONObject(f.readText())
            if (o.optInt("v") != 1 || o.optInt("me") != me) return
            // A missing chans, msgs or reacts object throws, which the catch below treats as a
            // corrupt cache.
            val chans = HashMap<String, Chan>(); o.getJSONObject("chans").let { co -> co.keys().forEach { k -> chans[k] = chan(k, co.getJSONObject(k)) } }
            val msgs = HashMap<String, Msg>(); o.getJSONObject("msgs").let { mo -> mo.keys().forEach { k -> msgs[k] = msg(k, mo.getJSONObject(k)) } }
            val reacts = HashMap<String, Map<Int, List<String>>>(); o.getJSONObject("reacts").let { ro -> ro.keys().forEach { k ->
                val m = ro.getJSONObject(k); val inner = LinkedHashMap<Int, List<String>>(); m.keys().forEach { uk -> val arr = m.getJSONArray(uk); inner[uk.toInt()] = (0 until arr.length()).map { arr.getString(it) } }; reacts[k] = inner
            } }
            _data.value = _data.value.copy(chans = chans, msgs = msgs, reacts = reacts, prefs = o.optJSONObject("prefs") ?: JSONObject(), loaded = true)
            // rev comes from the file, so the first sync asks only for changes since the cached
            // state.
            rev = o.optLong("rev", 0L)
        } catch (_: Exception) { rev = 0 }   // corrupt cache → full sync instead
    }
    /**
     * Without a local seen map the server's prefs are taken as they are; otherwise each channel
     * keeps the later of the local and server marks, compared as strings, which orders same-format
     * ISO-8601 timestamps by time, and the server object is changed and returned.
     */
    private fun laterSeen(mine: JSONObject, server: JSONObject): JSONObject {
        val s = mine.optJSONObject("seen") ?: return server
        val merged = server.optJSONObject("seen") ?: JSONObject()
        s.keys().forEach { c -> if (s.optString(c) > merged.optString(c, "")) merged.put(c, s.optString(c)) }
        return server.put("seen", merged)
    }

    /**
     * A missing array gives an empty list; non-number entries become 0 through optInt.
     */
    private fun ints(a: org.json.JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.optInt(it) }
    private fun chan(id: String, d: JSONObject): Chan {
        // Any id starting with dm- is a dm whatever its kind; other channels default to private.
        val type = if (id.startsWith("dm-")) "dm" else d.optString("kind", "private")
        val name = d.optString("name", id)
        var members = ints(d.optJSONArray("members"))
        // Direct channels without a members list take them from the id: "dm-3-7" gives [3, 7] and
        // "dm-5" gives [5].
        if (members.isEmpty() && id.startsWith("dm-")) members = id.removePrefix("dm-").split("-").mapNotNull { it.toIntOrNull() }
        // Either the group flag or a grp- prefix makes it a group.
        val group = d.optBoolean("group") || id.startsWith("grp-")
        return Chan(id, type, name, members, group, d.optBoolean("self"), d.optInt("byId"), d)
    }
    fun msg(id: String, d: JSONObject): Msg {
        val files = d.optJSONArray("files") ?: org.json.JSONArray()
        // Edited when the data has editedAt or edited is true; a missing files array gives no
        // files.
        return Msg(id, d.optString("channel"), d.optString("body"), d.optString("by"), d.optInt("byId"), d.optString("createdAt"), d.optString("replyTo"), d.optString("thread"), (0 until files.length()).map { files.getJSONObject(it) }, d.has("editedAt") || d.optBoolean("edited"), d.optJSONObject("call"), raw = d)
    }

    // ── selectors ───────────────────────────────────────────────────────────
    fun chatName(c: Chan, d: Data = _data.value): String {
        val me = d.me?.id ?: 0
        // A self channel or the user's own dm id gets the fixed title.
        if (c.self || c.id == "dm-$me") return "Saved messages"
        // A named group uses its name; an unnamed one falls through to its members' names.
        if (c.group) { val n = c.raw.optString("name"); if (n.isNotBlank()) return n }
        if (c.kind == "dm" || c.group) {
            val others = c.members.filter { it != me }
            // Other members are joined by name, with "Someone" for unknown ids; when no one else
            // is a member the fixed title is used.
            return if (others.isEmpty()) "Saved messages" else others.joinToString(", ") { d.people[it]?.name ?: "Someone" }
        }
        // Other channels use their name, or the id when it is blank.
        val n = c.raw.optString("name"); return n.ifBlank { c.id }
    }
    /**
     * Top-level messages only, without thread replies, ordered by the at string.
     */
    fun msgsIn(ch: String, d: Data = _data.value) = d.msgs.values.filter { it.channel == ch && it.thread.isEmpty() }.sortedBy { it.at }
    /**
     * Latest message per channel by at, thread replies included; on a tie the first one seen
     * stays.
     */
    fun lastIn(d: Data): Map<String, Msg> = HashMap<String, Msg>().also { m -> d.msgs.values.forEach { msg -> val cur = m[msg.channel]; if (cur == null || msg.at > cur.at) m[msg.channel] = msg } }
    // A missed call you didn't start; missedUnread counts those newer than your last look at the chat.
    fun missed(m: Msg, d: Data = _data.value) = m.call?.optString("how") == "missed" && m.byId != (d.me?.id ?: 0)
    fun missedUnread(d: Data = _data.value): Int {
        val seen = d.prefs.optJSONObject("seen")
        // A channel without a seen mark counts every missed call in it.
        return d.msgs.values.count { missed(it, d) && it.at > (seen?.optString(it.channel, "") ?: "") }
    }
    /**
     * Counts messages in ch from others, newer than the seen mark, that list the user in mentions,
     * carry everyone, or reply to or sit in a thread under one of the user's own messages.
     */
    fun mentions(ch: String, d: Data = _data.value): Int {
        val me = d.me?.id ?: 0
        val since = d.prefs.optJSONObject("seen")?.optString(ch, "") ?: ""
        // The user's own message ids across all channels, for the reply and thread checks.
        val mine = d.msgs.values.filter { it.byId == me }.map { it.id }.toSet()
        return d.msgs.values.count { it.channel == ch && it.byId != me && it.at > since && (
            (0 until (it.raw.optJSONArray("mentions")?.length() ?: 0)).any { i -> it.raw.optJSONArray("mentions")!!.optInt(i) == me }
                || it.raw.optBoolean("everyone")
                || (it.replyTo.isNotBlank() && it.replyTo in mine)
                || (it.thread.isNotBlank() && it.thread in mine))
        } }
    fun unread(ch: String, d: Data = _data.value): Int {
        val since = d.prefs.optJSONObject("seen")?.optString(ch, "") ?: ""
        val me = d.me?.id ?: 0
        // Thread replies and the user's own messages never count.
        return d.msgs.values.count { it.channel == ch && it.byId != me && it.at > since && it.thread.isEmpty() }
    }

    // ── send / edit / delete / react / seen ─────────────────────────────────
    fun newId(prefix: String) = prefix + System.currentTimeMillis().toString(36) + (1000..9999).random()

    /** Queue a message and return INSTANTLY (shown as pending); the outbox
     *  sends it in the background and persists it across restarts. */
    suspend fun send(ch: String, body: String, replyTo: String? = null, files: org.json.JSONArray? = null, thread: String? = null, silent: Boolean = false, poll: JSONObject? = null): String? {
        val cur = _data.value
        // Returns an error only when no user is set; queueing itself cannot fail here.
        val me = cur.me ?: return "Not signed in"
        val id = newId("m")
        // Mentions are people whose name appears in the body as "@Name". The client id goes with the
        // payload, so the server's copy (same id) replaces the optimistic one at the next sync.
        val payload = JSONObject().put("id", id).put("channel", ch).put("body", body).put("files", files ?: org.json.JSONArray()).put("mentions", mentions(body))
        if (!replyTo.isNullOrEmpty()) payload.put("replyTo", replyTo)
        if (!thread.isNullOrEmpty()) payload.put("thread", thread)
        if (silent) payload.put("silent", true)
        if (poll != null) payload.put("poll", poll)
        // @everyone must start the body or follow whitespace, in any case, so text like x@everyone
        // does not match.
        if (Regex("(^|\\s)@everyone\\b", RegexOption.IGNORE_CASE).containsMatchIn(body)) payload.put("everyone", true)
        // The display copy adds sender and a local timestamp; only payload goes to the server, and
        // retry strips these same fields.
        val raw = JSONObject(payload.toString()).put("by", me.name).put("byId", me.id).put("createdAt", java.time.Instant.now().toString())
        val optimistic = msg(id, raw).copy(pending = true)
        // pending holds the copy before pump starts, so a failed send can mark it.
        pending[id] = optimistic
        _data.value = _data.value.copy(msgs = _data.value.msgs + (id to optimistic))
        outbox[id] = payload
        saveOutbox()
        pump()                       // background: retries until it lands
        return null                  // null = success to the caller (it's queued)
    }
    private fun mentions(body: String): org.json.JSONArray = org.json.JSONArray().also { a -> _data.value.people.values.forEach { if (Regex("@${Regex.escape(it.name)}(?![\\p{L}\\p{N}])").containsMatchIn(body)) a.put(it.id) } }
    /**
     * Sends the whole message back with the new body and recomputed mentions; returns null on
     * success, else the error message.
     */
    suspend fun edit(m: Msg, body: String): String? = try { Net.put("/api/docs/messages/${m.id}", JSONObject(m.raw.toString()).put("body", body).put("mentions", mentions(body))); nudge(); null } catch (e: Exception) { e.message }
    suspend fun remove(m: Msg): String? = try { Net.delete("/api/docs/messages/${m.id}"); nudge(); null } catch (e: Exception) { e.message }
    suspend fun react(mid: String, emoji: String): String? {
        val me = _data.value.me ?: return null
        val mine = (_data.value.reacts[mid]?.get(me.id) ?: emptyList())
        // Toggles: an emoji already chosen is removed, otherwise appended.
        val next = if (emoji in mine) mine - emoji else mine + emoji
        // An empty result deletes the user's reaction document instead of saving an empty list;
        // the id uses the "__" form syncOnce splits.
        return try { if (next.isEmpty()) Net.delete("/api/docs/reacts/${mid}__${me.id}") else Net.put("/api/docs/reacts/${mid}__${me.id}", JSONObject().put("emojis", org.json.JSONArray(next))); nudge(); null } catch (e: Exception) { e.message }
    }
    suspend fun markSeen(ch: String) {
        // No change when the channel has no top-level messages.
        val last = msgsIn(ch).lastOrNull()?.at ?: return
        val cur = _data.value
        val cached = cur.prefs.optJSONObject("seen")?.optString(ch, "") ?: ""
        // Skips when the stored mark is already at or past the latest message, avoiding a repeat
        // request.
        if (cached >= last) return
        val obj = JSONObject(cur.prefs.toString())
        obj.put("seen", (obj.optJSONObject("seen") ?: JSONObject()).put(ch, last))
        // The local mark is set before the request, so counts drop at once.
        _data.value = _data.value.copy(prefs = obj)
        // A failed request is ignored and the local mark stays.
        try { Net.post("/api/chat/read", JSONObject().put("ch", ch)) } catch (_: Exception) {}
    }

    // ── per-user preferences, synced instantly ──────────────────────────────
    suspend fun setPrefBool(key: String, on: Boolean): String? {
        // Returns null without a user, the same value as success.
        val me = _data.value.me ?: return null
        // id is removed from the copy that is sent as the document body.
        val obj = JSONObject(_data.value.prefs.toString()); obj.remove("id"); obj.put(key, on)
        _data.value = _data.value.copy(prefs = obj)
        // On failure the local change stays, nudge asks for a sync and the error message is
        // returned.
        return try { Net.put("/api/docs/chatprefs/${me.id}", obj); null } catch (e: Exception) { nudge(); e.message }
    }
    fun prefList(key: String, d: Data = _data.value): List<String> { val a = d.prefs.optJSONArray(key) ?: return emptyList(); return (0 until a.length()).map { a.getString(it) } }
    suspend fun togglePref(key: String, ch: String): String? {
        val me = _data.value.me ?: return null
        val obj = JSONObject(_data.value.prefs.toString()); obj.remove("id")
        // Toggles membership, adding at the front: ["a","b"] with "c" gives ["c","a","b"], with
        // "a" gives ["b"].
        val list = prefList(key).toMutableList(); if (!list.remove(ch)) list.add(0, ch)
        obj.put(key, org.json.JSONArray(list)); _data.value = _data.value.copy(prefs = obj)
        return try { Net.put("/api/docs/chatprefs/${me.id}", obj); null } catch (e: Exception) { nudge(); e.message }
    }

    /** Resolved pinned messages for a channel (pins are ids or objects with an id). */
    fun pinsOf(c: Chan, d: Data = _data.value): List<Msg> {
        val a = c.raw.optJSONArray("pins") ?: return emptyList()
        // Pins may be objects with an id or plain id strings; pins whose message is not loaded are
        // dropped.
        return (0 until a.length()).mapNotNull { d.msgs[a.optJSONObject(it)?.optString("id") ?: a.optString(it)] }
    }

    /** Upload one file for a channel on the IO dispatcher, reporting progress. */
    suspend fun upload(ctx: Context, ch: String, uri: Uri, named: String? = null, onProgress: (Float) -> Unit = {}): JSONObject = withContext(Dispatchers.IO) {
        val resolver = ctx.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val name = named ?: uri.lastPathSegment ?: "file"
        // The whole file is read into memory and sent as base64 in one JSON request.
        val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
        // Progress reports only 0.5 after reading and 1 after the server answers.
        onProgress(0.5f)
        val res = Net.post("/api/chat/upload", JSONObject().put("channel", ch).put("name", name).put("mime", mime).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        onProgress(1f)
        res
    }

    /** A small `data:` preview (image thumbnail or video frame) with the source size. */

    fun previewOf(ctx: Context, uri: Uri, mime: String): Triple<String, Int, Int>? {
        return try {
            when {
                mime.startsWith("image/") -> {
                    // This first pass reads only the size, decoding no pixels.
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
                    val w = o.outWidth; val h = o.outHeight
                    // Doubles the sample size while the longer side divided by twice it stays at
                    // least 48: a 4000-wide image stops at 64, decoding about 62 px wide.
                    var s = 1; while (maxOf(w, h) / (s * 2) >= 48) s *= 2
                    // A null decode gives no preview.
                    val bmp = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) } ?: return null
                    // Scales so the longer side is 24 px, with each side at least 1 px.
                    val small = Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * (24f / maxOf(bmp.width, bmp.height))).toInt()), maxOf(1, (bmp.height * (24f / maxOf(bmp.width, bmp.height))).toInt()), true)
                    val bos = java.io.ByteArrayOutputStream(); small.compress(Bitmap.CompressFormat.JPEG, 60, bos)
                    // The width and height returned are the source's, from the bounds pass, not
                    // the thumbnail's.
                    Triple("data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP), w, h)
                }
                mime.startsWith("video/") -> {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(ctx, uri)
                        // Frame at 0.5 s, as the time argument is in microseconds; a null frame
                        // gives no preview.
                        val frame = mmr.getFrameAtTime(500_000) ?: return null
                        val w = frame.width; val h = frame.height
                        val small = Bitmap.createScaledBitmap(frame, maxOf(1, (w * (24f / maxOf(w, h))).toInt()), maxOf(1, (h * (24f / maxOf(w, h))).toInt()), true)
                        val bos = java.io.ByteArrayOutputStream(); small.compress(Bitmap.CompressFormat.JPEG, 60, bos)
                        Triple("data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP), w, h)
                    } finally { mmr.release() }
                }
                else -> null
            }
        } catch (_: Exception) { null }
    }

    suspend fun dmWith(uid: Int): String? {
        val me = _data.value.me ?: return null
        // The smaller user id goes first, so both users reach the same id: users 7 and 3 give
        // "dm-3-7", and the user's own gives "dm-3".
        val ch = if (uid == me.id) "dm-" + me.id else "dm-" + minOf(uid, me.id) + "-" + maxOf(uid, me.id)
        // An existing channel is returned without a request.
        if (_data.value.chans.containsKey(ch)) return ch
        // Creates the channel document and returns its id, or null on any failure.
        return try { Net.put("/api/docs/channels/$ch", JSONObject().put("kind", "dm")); nudge(); ch } catch (e: Exception) { null }
    }
}
