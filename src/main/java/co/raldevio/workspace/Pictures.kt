package co.raldevio.workspace

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** A still picture that can be made smaller: by its type, else by its name (camera files have no
 *  type). GIFs are left alone, as shrinking would stop them moving. */
fun isPicture(ctx: Context, uri: Uri): Boolean {
    val mime = try { ctx.contentResolver.getType(uri) } catch (e: Exception) { null }
    if (mime != null) return mime.startsWith("image/") && mime != "image/gif"
    return (uri.lastPathSegment ?: "").substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "bmp")
}

/** The picture as a JPEG at most 1600 px on its long side, turned upright, in the cache, with its
 *  name; the original (and no name) when it can't be read. */
fun smaller(ctx: Context, uri: Uri): Pair<Uri, String?> = try {
    val cr = ctx.contentResolver
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
    val long = maxOf(o.outWidth, o.outHeight)
    if (long <= 0) throw IllegalStateException("not a picture")
    // Decode at the largest power of two that still leaves the long side at 1600 or more.
    var s = 1; while (long / (s * 2) >= 1600) s *= 2
    var bmp = cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }!!
    val f = 1600f / maxOf(bmp.width, bmp.height)
    if (f < 1f) bmp = Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * f).toInt()), maxOf(1, (bmp.height * f).toInt()), true)
    val turn = try { cr.openInputStream(uri)!!.use { when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90; ExifInterface.ORIENTATION_ROTATE_180 -> 180; ExifInterface.ORIENTATION_ROTATE_270 -> 270; else -> 0 } } } catch (e: Exception) { 0 }
    if (turn != 0) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(turn.toFloat()) }, true)
    val given = try { cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } } catch (e: Exception) { null }
    val name = (given ?: uri.lastPathSegment ?: "photo").substringAfterLast('/').substringBeforeLast('.') + ".jpg"
    val out = File(File(ctx.cacheDir, "smaller").apply { mkdirs() }, "${System.nanoTime()}.jpg")
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
    Uri.fromFile(out) to name
} catch (e: Exception) { uri to null }
