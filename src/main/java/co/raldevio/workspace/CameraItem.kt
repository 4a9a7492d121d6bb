/*
 * Provides a square lazy-grid tile that opens the system camera. A tap builds a timestamped path
 * under CameraOut.dir and stores it in shotState. It then launches the camera with the URI that
 * CameraOut.uriFor gives for that path. Because of this order, shotState already names the target
 * file when the launcher later reports its Boolean result.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File

/** One grid cell that hands off to the system camera, writing the picture to a fresh file
 *  in CameraOut.dir. */
internal class CameraItem(
    private val context: Context,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val shotState: MutableState<File?>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Box(
            Modifier.padding(2.dp)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF1E2430))
                .clickable {
                    // Only a path is built here and no file is created. Millisecond timestamps
                    // give each tap its own name, for example photo-123456.jpg.
                    val file = File(CameraOut.dir(context), "photo-${System.currentTimeMillis()}.jpg")
                    // The state is set before launching. If launch throws, shotState still holds
                    // this path.
                    shotState.value = file
                    // Any exception from building the URI or starting the camera activity is
                    // caught and shown as a toast instead of crashing the grid.
                    try { camera.launch(CameraOut.uriFor(context, file)) }
                    catch (e: Exception) { toast(context, "Couldn't open the camera.") }
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.PhotoCamera, "Camera", Modifier.size(34.dp), tint = Color.White) }
    }
}
