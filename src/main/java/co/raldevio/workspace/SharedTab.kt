/*
 * Adds the rows of one tab to a caller's lazy list, chosen by the tab string. Any value other than
 * "Media" or "Files" is treated as Links. Media becomes a single item holding a non-scrolling
 * three-column grid, and a tap hands the whole list plus the tapped position to onMedia. Files and
 * links get one row each, opened through openFileOf or SharedTabOpenUrl. sizeText labels file
 * sizes, and EmptyLine stands in for a tab with nothing to show.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONObject

/* ══════════════════════════════════════════════════════════════════
   The shared Media/Files/Links tabs of chat info and the person screen.
══════════════════════════════════════════════════════════════════ */
fun sizeText(b: Long): String = when {
    // Zero or negative sizes show a dash. Below 1024 the size shows as whole bytes, and below
    // 1048576 as whole KB by integer division, so 1536 gives "1 KB".
    b <= 0L -> "—"; b < 1024 -> "$b B"; b < 1048576 -> "${b / 1024} KB"
    // Megabytes and gigabytes keep one decimal through String.format with the default locale, so
    // 1572864 gives "1.5 MB", or "1,5 MB" where a comma is the decimal mark.
    b < 1073741824L -> "%.1f MB".format(b / 1048576.0)
    else -> "%.1f GB".format(b / 1073741824.0)
}

/**
 * Only emits list items, so it must be called from inside a lazy list's content lambda. ctx is
 * used to open files and links, and look supplies the text colours.
 */
fun LazyListScope.sharedTab(
    tab: String, media: List<Shot>, files: List<Pair<Msg, JSONObject>>,
    links: Map<String, Msg>, ctx: Context, look: Look, onMedia: (List<Shot>, Int) -> Unit,
) {
    // Tab names must match exactly, including case; "media" would fall through to Links.
    when (tab) {
        "Media" -> {
            // An empty tab still emits exactly one item, so the list never shows a blank section.
            if (media.isEmpty())
                item { EmptyLine("No photos or videos.") }
            else item {
                // 3-wide square grid, flush with the card — each cell opens the
                // full-screen gallery. It sits inside the outer list, so it
                // doesn't scroll on its own.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().heightIn(max = 4000.dp).padding(2.dp),
                    userScrollEnabled = false,
                ) {
                    // No key is given, so grid cells are identified by position.
                    items(media) { item ->
                        val (m, o) = item
                        // indexOf returns the first equal element, so if two equal shots are in
                        // the list, both report the earlier position.
                        val idx = media.indexOf(item)
                        // The viewer pages through the same list, so idx points at the tapped item.
                        Box(
                            // A thin margin only.
                            Modifier.padding(1.dp).aspectRatio(1f)
                                .clickable { onMedia(media, idx) }
                        ) {
                            // Thumbnails are decoded at 300x300 with no fade, and cropped to fill
                            // the square. optString yields an empty string when "thumb" or "id" is
                            // absent.
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    // A video shows its preview frame.
                                    .data(if (item.video) photoUrl(o.optString("thumb")) else Net.fileUrl(o.optString("id")))
                                    .crossfade(false)
                                    .size(coil.size.Size(300, 300))
                                    .build(),
                                contentDescription = null, contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                            // The play badge is drawn only over videos.
                            if (item.video)
                                // RoundedCornerShape(50) means 50 percent, which turns the 34dp
                                // box into a circle behind the play glyph.
                                Box(
                                    Modifier.align(Alignment.Center).size(34.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(Color.Black.copy(alpha = 0.4f)),
                                    contentAlignment = Alignment.Center,
                                ) { Text("▶", color = Color.White, fontSize = 14.sp) }
                        }
                    }
                }
            }
        }
        "Files" -> {
            // The badge text is the part after the last dot, uppercased and cut to four
            // characters: "report.docx" gives "DOCX", "a.jpeg2" gives "JPEG", and a name without a
            // dot gives "FILE".
            if (files.isEmpty()) item { EmptyLine("No documents.") }
            else items(files) { (m, o) ->
                val ext = o.optString("name").substringAfterLast('.', "file")
                    .uppercase().take(4)
                Row(
                    Modifier.fillMaxWidth().clickable { openFileOf(ctx, o) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(46.dp).clip(RoundedCornerShape(10.dp)).background(orange),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(ext, color = Color.White, fontSize = 12.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    // weight(1f) gives the text column the width left after the badge, which lets
                    // the ellipsis trim long names.
                    Column(Modifier.weight(1f).padding(start = 12.dp),
                        horizontalAlignment = Alignment.Start) {
                        Text(o.optString("name", "file"), color = look.ink, fontSize = 15.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // optLong returns 0 when "size" is missing, so the line then starts with a
                        // dash.
                        Text("${sizeText(o.optLong("size"))} · ${m.by} · ${dayOf(m.at)}",
                            color = look.muted, fontSize = 13.sp, maxLines = 1)
                    }
                }
            }
        }
        else -> { // Links
            // Only the map's keys are shown; the Msg values are not read, and rows follow the
            // map's iteration order.
            if (links.isEmpty()) item { EmptyLine("No links.") }
            else items(links.keys.toList()) { url ->
                val host = try {
                    Uri.parse(url).host?.removePrefix("www.") ?: url
                } catch (_: Exception) { url }
                // The click handler is the value SharedTabOpenUrl returns, built each time the row
                // composes.
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = SharedTabOpenUrl(ctx, url))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(46.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF3390EC)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The badge letter is the first character of the host; an empty url leaves
                        // the badge blank.
                        Text(host.take(1).uppercase(), color = Color.White, fontSize = 19.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    Column(Modifier.weight(1f).padding(start = 12.dp),
                        horizontalAlignment = Alignment.Start) {
                        // The host is clipped to one line without an ellipsis, unlike the url
                        // below it.
                        Text(host, color = look.ink, fontSize = 15.sp, maxLines = 1)
                        Text(url, color = look.muted, fontSize = 13.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Centred placeholder with 40dp of padding on every side, in the default text colour.
 */
@Composable internal fun EmptyLine(text: String) {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        Text(text, fontSize = 14.sp)
    }
}
