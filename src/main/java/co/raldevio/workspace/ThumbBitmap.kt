/*
 * Loads a small thumbnail bitmap for a gallery shot. It uses the API 29 ContentResolver call, or
 * on older versions the MediaStore thumbnail lookup by the numeric id parsed from the uri, and
 * returns null when any step throws.
 */
package co.raldevio.workspace

// low-res thumbnails: 256px on api29+, MediaStore MINI_KIND before that
fun thumbBitmap(ctx: android.content.Context, s: GalleryShot): android.graphics.Bitmap? = try {
    if (android.os.Build.VERSION.SDK_INT >= 29)
        // 256x256 is the requested size bound for the thumbnail.
        ctx.contentResolver.loadThumbnail(s.uri, android.util.Size(256, 256), null)
    else if (s.video) android.provider.MediaStore.Video.Thumbnails.getThumbnail(
        ctx.contentResolver, android.content.ContentUris.parseId(s.uri),
        android.provider.MediaStore.Video.Thumbnails.MINI_KIND, null)
    else android.provider.MediaStore.Images.Thumbnails.getThumbnail(
        ctx.contentResolver, android.content.ContentUris.parseId(s.uri),
        android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null)
} catch (e: Exception) { null }
