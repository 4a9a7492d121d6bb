package co.raldevio.workspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun None(s: String) = Text(s, Modifier.fillMaxWidth().padding(32.dp), color = LocalLook.current.muted,
    fontSize = 15.sp, textAlign = TextAlign.Center)

/**
 * KB is truncated, MB keeps one decimal in the default locale: 1536 gives "1 KB", 1_572_864 gives
 * "1.5 MB".
 */
fun sizeText(b: Long) = when { b >= 1_048_576 -> "%.1f MB".format(b / 1_048_576.0); b >= 1024 -> "${b / 1024} KB"; else -> "$b B" }

// HEIC and SVG images count as plain files, not media.
fun isMedia(f: JSONObject): Boolean {
  // A missing mime reads as "", so that file is not media.
  val m = f.optString("mime")
  return (m.startsWith("image/") && !m.contains("heic") && !m.contains("svg")) || m.startsWith("video/")
}

// Returns media attachments, other attachments, and each distinct link mapped to the first message containing it.
fun sharedOf(msgs: List<Msg>): Triple<List<Pair<Msg, JSONObject>>, List<Pair<Msg, JSONObject>>, Map<String, Msg>> {
  // Attachments with a blank or missing id are left out of both lists.
  val media = msgs.flatMap { m -> m.files.filter { it.optString("id").isNotBlank() && isMedia(it) }.map { m to it } }
  val docs = msgs.flatMap { m -> m.files.filter { it.optString("id").isNotBlank() && !isMedia(it) }.map { m to it } }
  val links = LinkedHashMap<String, Msg>()
  // getOrPut keeps the first message per link, and the map keeps msgs order.
  msgs.forEach { m -> Regex("https?://[^\\s<>()\"']+").findAll(m.body).forEach { mt -> links.getOrPut(mt.value) { m } } }
  return Triple(media, docs, links)
}
