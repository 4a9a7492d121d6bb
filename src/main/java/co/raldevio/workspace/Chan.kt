package co.raldevio.workspace

import org.json.JSONObject

/** One channel (dm, group or channel) as Store.chan builds it from its document; raw is the document itself. */
data class Chan(val id: String, val kind: String, val name: String, val members: List<Int>, val group: Boolean,
                val self: Boolean, val byId: Int, val raw: JSONObject) {
    /** The creator owns the channel. */
    val owner get() = byId
    val about: String get() = raw.optString("about")
    /** The chat photo, a data: URI the app wrote, or empty. */
    val avatar: String get() = raw.optString("photo")
    /** In a DM, the other person (or me in Saved messages). */
    val peer: Int get() { val me = Store.data.value.me?.id ?: 0; return members.firstOrNull { it != me } ?: me }
    val gid: String get() = raw.optString("gid")
}
