package co.raldevio.workspace

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Uploads the file at [uri] to channel [ch] in chunks, reporting progress through [onProgress],
 * and returns the server's record of the finished upload.
 */
suspend fun Store.uploadFile(ctx: Context, named: String?, uri: Uri, ch: String, onProgress: (Float) -> Unit = {}): JSONObject =
    withContext(Dispatchers.IO) {
        val cr: ContentResolver = ctx.contentResolver
        var name = named ?: "file"
        var size = 0L
        // 1) Take the length of a real local file, if it is one.
        val f = uri.path?.let { File(it) }
        // A local file's length is only a first guess; the resolver below overrides it when it
        // reports a size.
        if (uri.scheme == "file" && f != null && f.exists()) size = f.length()
        // 2) Then ask the content resolver, which may supply the name and size.
        cr.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val si = c.getColumnIndex(OpenableColumns.SIZE)
                if (ni >= 0) name = c.getString(ni) ?: name
                // If neither source gives a size it stays 0, and progress is then never reported.
                if (si >= 0) size = c.getLong(si)
            }
        }
        // 1) Open the upload session.
        val start = Net.postNow("/api/chat/uploads", JSONObject().put("channel", ch).put("name", name).put("size", size))
        val id = start.getString("id")
        // Without a server value a chunk is 1 shl 20 = 1,048,576 bytes.
        val chunk = start.optInt("chunk", 1 shl 20)
        val mime = cr.getType(uri) ?: when {
            name.endsWith(".m4a") -> "audio/mp4"
            name.endsWith(".aac") -> "audio/aac"
            name.endsWith(".jpg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
        // 2) Stream the file chunk by chunk.
        var part = 0
        var sent = 0L
        cr.openInputStream(uri)?.use { input ->
            val buf = ByteArray(chunk)
            while (true) {
                var n = 0
                // A single read may return fewer bytes than asked, so keep reading until the chunk
                // is full or the stream ends.
                while (n < chunk) { val r = input.read(buf, n, chunk - n); if (r < 0) break; n += r }
                // Stops when the file length is an exact multiple of the chunk, so no empty part
                // is sent.
                if (n == 0) break
                val body = buf.copyOf(n).toRequestBody(mime.toMediaTypeOrNull())
                val req = Request.Builder().url("${Net.BASE}/api/chat/uploads/$id?part=$part")
                    .header("X-Requested-With", "raldevio").put(body).build()
                // Any non-success status aborts the whole upload with that code.
                Net.http.newCall(req).execute().use { r -> if (!r.isSuccessful) throw Net.Failed("Couldn't send the file (${r.code}).", r.code) }
                part++
                sent += n
                // For example, 3 MiB sent of 4 MiB reports 0.75; the clamp covers a reported size
                // smaller than the real data.
                if (size > 0) onProgress((sent.toFloat() / size).coerceIn(0f, 1f))
                // A short chunk can only mean the stream has ended.
                if (n < chunk) break
            }
        } ?: throw Net.Failed("Couldn't read the file.", 0)
        // 3) Finalize, attaching a preview when one can be made.
        val fin = JSONObject()
        Store.previewOf(ctx, uri, mime)?.let { fin.put("thumb", it.first).put("w", it.second).put("h", it.third) }
        Net.postNow("/api/chat/uploads/$id/done", fin)
    }
