/*
 * Renders the viewer's top bar on a translucent black strip below the status bar. The bar holds a
 * close button, the sender and time of the current item with its pager position, and Share and
 * Save buttons. The sender label depends on the user read from dataState, and the position comes
 * from pager.currentPage. Both actions work on cur's file object f.
 */
package co.raldevio.workspace

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/** Top chrome: back, sender, time + position, and Share / Save actions. */
internal class MediaViewerHeader(
    private val cur: Shot?,
    private val shots: List<Shot>,
    private val pager: PagerState,
    private val dataState: State<Data>,
    private val context: Context,
    private val onClose: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0x99000000))
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) { androidx.compose.material3.Icon(lucide("close", Color.White, 18), contentDescription = "Close") }
            // This column takes the width left between the close button and the actions, and each
            // line is kept to one row, so the text cannot push the buttons off the bar.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // Shows "You" when a current user exists and its id equals the item's byId.
                // Otherwise it shows the item's by name, or an empty string when that name or cur
                // is null.
                Text(
                    cur?.let { by -> val me = dataState.value.me; if (me != null && by.m.byId == me.id) "You" else (by.m.by ?: "") } ?: "",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                )
                // For example, with 7 shots and currentPage 2 this gives "<day>, <time>  ·  3 of
                // 7". The position part is dropped when there is only one shot, and the date part
                // is empty when cur is null.
                val meta = (cur?.let { val at = it.m.at; "${dayOf(at)}, ${clockOf(at)}" } ?: "") + if (shots.size > 1) "  ·  ${pager.currentPage + 1} of ${shots.size}" else ""
                Text(meta, color = Color(0xFFCBD2DC), fontSize = 13.sp, maxLines = 1)
            }
            // Share and Save both need the current item's file, so they are left out entirely when
            // no item is current.
            if (cur != null) {
                // Sharing needs an Activity, so if context is not one the tap does nothing. It
                // passes Net.BASE and a one-element JSON array holding the file's relative
                // /api/files/ path, name and mime.
                IconButton(onClick = {
                    (context as? Activity)?.let { activity -> ShareOut.share(activity, Net.BASE, JSONArray().put(JSONObject().put("url", "/api/files/" + cur.f.optString("id")).put("name", cur.f.optString("name")).put("mime", cur.f.optString("mime"))).toString()) }
                }) { androidx.compose.material3.Icon(lucide("forward", Color.White, 20), contentDescription = "Share") }
                IconButton(onClick = { saveFile(context, cur.f) }) { androidx.compose.material3.Icon(lucide("download", Color.White, 20), contentDescription = "Save") }
            }
        }
    }
}
