/*
 * Copies picked content into the upload directory as files named id-index, then appends one job
 * holding the copies under the lock, saves the list and starts pumping.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.sync.withLock

private suspend fun storeNewUploads(ctx: Context, list: List<Pair<Uri, String?>>, hd: Boolean, ch: String, caption: String, replyTo: String?, silent: Boolean) {
  // The id is "u", the current milliseconds in base 36 and a random three-digit number.
  val id = "u" + System.currentTimeMillis().toString(36) + (100..999).random()
  val cr = ctx.contentResolver
  val files = mutableListOf<Uploads.F>()
  // Copy each picked file into the upload dir; entries that cannot be read are skipped.
  list.forEachIndexed { i, (uri, given) ->
    val f = try {
      var name = given ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
      // Only when no name was passed in does the provider's display name replace the fallback.
      if (given == null) cr.query(uri, null, null, null, null)?.use { c -> if (c.moveToFirst()) { val ix = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ix >= 0) name = c.getString(ix) ?: name } }
      val type = cr.getType(uri) ?: Uploads.guess(name)
      val dst = java.io.File(Uploads.dir(ctx), "$id-$i")
      // File URIs are read straight from their path; other schemes go through the content
      // resolver.
      val input = if (uri.scheme == "file") java.io.File(uri.path!!).inputStream() else cr.openInputStream(uri)
      if (input == null) null else {
        input.use { ins -> java.io.FileOutputStream(dst).use { ins.copyTo(it) } }
        // ready is false only for video when hd is false, so "video/mp4" with hd=false gives false
        // and with hd=true gives true.
        Uploads.F(dst.path, name, type, dst.length(), ready = !(!hd && type.startsWith("video/")))
      }
    } catch (e: Exception) { null }
    if (f != null) files.add(f)
  }
  // If no file could be copied, no job is added and nothing is pumped.
  if (files.isEmpty()) return
  Uploads.lock.withLock {
    // A null replyTo is stored as an empty string.
    Uploads.jobs.value = Uploads.jobs.value + Uploads.Job(id, ch, caption, replyTo ?: "", silent, hd, files, System.currentTimeMillis())
    Uploads.save()
  }
  Uploads.pump()
}
