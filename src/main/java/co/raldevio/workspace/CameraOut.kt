package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Where camera captures are written (a folder in the cache) and the content Uri the camera app
 *  is handed for them, served by the app's FileProvider. */
object CameraOut {
    @JvmStatic fun dir(ctx: Context): File = File(ctx.cacheDir, "camera").apply { mkdirs() }

    @JvmStatic fun uriFor(ctx: Context, f: File): Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.provider", f)
}
