/*
 * Produces the cell renderer for a lazy grid of shared files. Each index picks a message/JSON pair
 * from items and draws a square rounded card. The card shows a play icon for videos and a cropped
 * image for everything else. Tapping a cell passes the media list and that JSON object to
 * SharedTabMediaAction.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The renderer indexes items directly, so the grid's item count must equal items.size. The click
 * lambda is remembered per onMedia, media and f, so it is rebuilt only when one of them changes.
 */
internal fun SharedTabGridItemContent(items: List<Pair<Msg, JSONObject>>, look: Look, onMedia: (List<Shot>, Int) -> Unit, media: List<Pair<Msg, JSONObject>>): @Composable LazyGridItemScope.(Int) -> Unit =
    { idx: Int ->
        val (_, f) = items[idx]
        val mime = f.optString("mime")
        Box(
            modifier = Modifier
                .padding(2.dp)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(4.dp))
                .background(look.card)
                .clickable(onClick = remember(onMedia, media, f) { SharedTabMediaAction(onMedia, media, f) }),
            contentAlignment = Alignment.Center
        ) {
            if (mime.startsWith("video/")) {
                Icon(Icons.Filled.PlayCircle, contentDescription = "Video", tint = look.muted, modifier = Modifier.size(36.dp))
            } else {
                // A blank thumb falls back to Net.fileUrl of the id, and a URL starting with "/"
                // is then prefixed with Net.BASE.
                val url = f.optString("thumb").ifBlank { Net.fileUrl(f.optString("id")) }
                coil.compose.AsyncImage(
                    model = if (url.startsWith("/")) Net.BASE + url else url,
                    contentDescription = f.optString("name"),
                    modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            }
        }
    }
