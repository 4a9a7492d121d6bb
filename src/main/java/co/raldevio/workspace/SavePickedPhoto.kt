package co.raldevio.workspace

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.min
import org.json.JSONObject

suspend fun savePickedPhoto(ctx: Context, uri: Uri, c: Chan) { // Turns the picked image into a small square JPEG data URI and saves it as the chat photo.
    val dataUri = try { // A picture that can't be read or decoded is reported with a toast.
        val raw = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } // null when the stream can't be opened or the image can't be decoded.
        val bm = raw ?: throw Exception() // an undecodable image goes to the toast below.
        val s = min(bm.width, bm.height) // side of the centered square crop.
        // Offsets centre the crop: a 400x300 image gives s = 300, a 50-pixel left offset and a top
        // offset of 0.
        val square = Bitmap.createBitmap(bm, (bm.width - s) / 2, (bm.height - s) / 2, s, s) // centered square crop of the decoded bitmap.
        // The crop is already square, so scaling keeps proportions; images under 320 pixels are
        // enlarged.
        val small = Bitmap.createScaledBitmap(square, 320, 320, true) // scaled down to 320x320.
        val bos = ByteArrayOutputStream()
        small.compress(Bitmap.CompressFormat.JPEG, 85, bos)
        "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        toast(ctx, "That picture can't be used: choose a photo (JPEG or PNG).")
        null
    }
    // Nothing is saved after a read or decode failure; the toast is then the only outcome.
    if (dataUri != null) saveChan(c, ctx, { p: JSONObject -> p.put("photo", dataUri) }, "Picture saved")
}
