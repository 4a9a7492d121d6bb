/*
 * PollThumb decodes a picked image off the main thread in two passes. The first reads only its
 * size, and the second decodes at a power-of-two reduction, so large photos stay small in memory.
 * uploadPollFile sets the busy text that the send button shows, then hands the upload to
 * Store.uploadFile and returns its record.
 */
package co.raldevio.workspace

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A small square preview of a picked file; a plain tile when it is not a picture. */
@Composable
fun PollThumb(ctx: Context, uri: Uri, size: Int) {
    // Keyed on uri, so a new pick decodes again. Any exception yields null, which shows the plain
    // tile.
    val bmp = produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
        // outHeight.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        // s doubles while the halved long side still reaches three times the tile size. For a 44
        // dp tile and a 4000 px photo the target is 132, 4000/32 is 125, the loop stops at s = 16,
        // and the image decodes at 250 px.
        var s = 1; while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= size * 3) s *= 2
        // The stream is opened again because the bounds pass consumed the first one.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
    } catch (e: Exception) { null } } }
    Box(Modifier.size(size.dp).clip(RoundedCornerShape(6.dp)).background(LocalLook.current.line), contentAlignment = Alignment.Center) {
        bmp.value?.let { Image(it.asImageBitmap(), null, Modifier.size(size.dp), contentScale = ContentScale.Crop) }
            ?: Icon(Icons.Filled.Image, null, tint = LocalLook.current.muted)
    }
}

/** Uploads one poll file, showing "Uploading n of total" on the send button; returns the file record. */
internal suspend fun uploadPollFile(ctx: Context, ch: String, busy: MutableState<String>, uri: Uri, n: Int, total: Int): JSONObject {
    // The label is set before the upload starts and is not cleared here.
    busy.value = "Uploading $n of $total…"
    return Store.uploadFile(ctx, null, uri, ch)
}
