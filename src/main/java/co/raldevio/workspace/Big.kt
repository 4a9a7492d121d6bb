package co.raldevio.workspace

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.io.File

/**
 * Attachments over [LIMIT] bytes: the state the server reports for them
 * and the copy kept on this device.
 */
object Big {
    /**
     * 50 MiB, i.e. 52,428,800 bytes; isBig uses ">", so a file of exactly this size is not big.
     */
    const val LIMIT = 50L * 1024 * 1024

    // File id → what the server last said.
    val states = MutableStateFlow<Map<String, St>>(emptyMap())

    data class St(
        val gone: Boolean,
        val have: Int,
        val of: Int,
        val mine: Boolean,
        val at: Long,
    )

    /**
     * A missing or non-numeric "size" reads as 0, so such files are never big.
     */
    fun isBig(f: JSONObject) = f.optLong("size") > LIMIT

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("bigfiles", Context.MODE_PRIVATE)

    /**
     * The server's state for a file, cached for a minute (for good once it
     * is gone). null when the file is not big; when the server cannot be
     * asked, whatever was cached before.
     */
    suspend fun state(id: String): St? {
        val hit = states.value[id]
        // Entries marked gone never expire; others are refetched once 60,000 ms have passed.
        if (hit != null && (hit.gone || System.currentTimeMillis() - hit.at < 60_000)) return hit
        val r = try {
            Net.get("/api/chat/files/$id/state")
        } catch (e: Exception) {
            // On a failed request a stale entry is returned rather than nothing; null if none was
            // cached.
            return states.value[id]
        }
        val cur = try {
            // Not-big answers are not cached, so every call for such a file asks the server again.
            if (!r.optBoolean("big")) return null
            St(
                gone = r.optBoolean("gone"),
                have = r.optInt("have"),
                of = r.optInt("of"),
                mine = r.optBoolean("mine"),
                at = System.currentTimeMillis(),
            )
        } catch (e: Exception) {
            return states.value[id]
        }
        // The map is replaced, not mutated, so collectors of the StateFlow see the change.
        states.value = states.value + (id to cur)
        return cur
    }

    /**
     * Moves a file this device sent into a Raldevio folder under the app's
     * downloads directory and remembers where it went.
     */
    fun keepSent(ctx: Context, id: String, name: String, src: File) {
        try {
            val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir, "Raldevio")
            dir.mkdirs()
            // Prefixed with the id; characters not allowed in file names become "_".
            val dst = File(dir, id.take(8) + "-" + name.replace(Regex("[/\\\\:*?\"<>|]"), "_"))
            // renameTo can fail, for example across file systems; then the file is copied over any
            // existing one and the source is removed.
            if (!src.renameTo(dst)) { src.copyTo(dst, overwrite = true); src.delete() }
            prefs(ctx).edit().putString("path.$id", dst.path).apply()
        } catch (e: Exception) {
        }
    }

    /** Remembers the DownloadManager id of a file's download. */
    fun downloading(ctx: Context, id: String, dmId: Long) =
        prefs(ctx).edit().putLong("dm.$id", dmId).apply()

    /**
     * The file on this device, if there is one: the stored path first,
     * then a download the DownloadManager has finished.
     */
    fun local(ctx: Context, id: String): Uri? {
        val p = prefs(ctx).getString("path.$id", null)
        // A recorded path whose file no longer exists falls through to the download lookup.
        if (p != null) File(p).takeIf { it.exists() }?.let { return Uri.fromFile(it) }
        // -1 means no download was recorded.
        val dm = prefs(ctx).getLong("dm.$id", -1).takeIf { it >= 0 } ?: return null
        return try {
            val m = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            m.query(DownloadManager.Query().setFilterById(dm))?.use { c ->
                if (c.moveToFirst() &&
                    c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                    DownloadManager.STATUS_SUCCESSFUL) m.getUriForDownloadedFile(dm)
                else null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun open(ctx: Context, f: JSONObject): Boolean {
        val uri = local(ctx, f.optString("id")) ?: return false
        // Local files are shared through the FileProvider.
        val u = if (uri.scheme == "file")
            // The authority must match the FileProvider declared for this package.
            FileProvider.getUriForFile(ctx, ctx.packageName + ".files", File(uri.path!!))
        else uri
        return try {
            // NEW_TASK lets this start from a Context that is not an Activity.
            ctx.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_VIEW).setDataAndType(u, f.optString("mime").ifBlank { "*/*" })
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                f.optString("name"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            false
        }
    }

    /** What a viewer is handed to read: the local copy first, else the server's URL. */
    fun source(ctx: Context, f: JSONObject): Uri = local(ctx, f.optString("id"))
        ?: Uri.parse(Net.fileUrl(f.optString("id")))

    /** Status text for a file's state. */
    fun line(st: St?) = when {
        // No state gives an empty line.
        st == null -> ""
        st.gone -> "Removed from the server after everyone downloaded it"
        st.mine -> "On the server until everyone has downloaded it (${st.have} of ${st.of})"
        else -> "Download it to keep it: removed from the server once everyone has (${st.have} of ${st.of})"
    }
}
