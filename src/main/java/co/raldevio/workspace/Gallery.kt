/*
 * Shows a bottom sheet for choosing photos and videos from the device media library and sending
 * them with a caption. Once canSee reports access, recent reads the library on the IO dispatcher,
 * and GallerySheet groups the rows into albums, filters them by the chosen album and keeps an
 * ordered list of picks. Results go out through callbacks: onEdit for a single photo or a camera
 * shot, onFiles for system picker results, and onSend or onSchedule for the picks. Thumb decodes
 * each tile's bitmap off the main thread, and all sheet state is remembered composition state.
 */
package co.raldevio.workspace

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns up to 3000 images and videos, newest first, or an empty list when the query throws or
 * the resolver returns no cursor.
 */
internal fun recent(ctx: Context): List<GalleryShot> {
    val out = mutableListOf<GalleryShot>()
    // The shared files table holds both media types, so one query sorted by date interleaves
    // photos and videos in a single timeline.
    val uri = MediaStore.Files.getContentUri("external")
    // The column order matters: the loop reads by index, so 0 is the id, 1 the media type, 2 the
    // duration and 3 the bucket name.
    val cols = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Video.VideoColumns.DURATION, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
    // Rows whose media type is neither image nor video, such as audio or documents, are filtered
    // out by this selection.
    val sel = "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR " +
        "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
    try {
        // The size check runs only after moveToNext has already advanced the cursor, so the loop
        // stops as soon as 3000 rows are collected.
        ctx.contentResolver.query(uri, cols, sel, null, "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { c ->
            while (c.moveToNext() && out.size < 3000) {
                // The id belongs to the files table, and it is reused unchanged under the matching
                // per-type collection.
                val id = c.getLong(0); val vid = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // Building the Uri under the images or video collection gives each item a content
                // Uri of its own media type, instead of a generic files Uri.
                val u = ContentUris.withAppendedId(if (vid) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                // DURATION is in milliseconds, so 65000 becomes 65 seconds; photos get 0, and a
                // null bucket name becomes an empty string, which later keeps the item out of
                // every folder.
                out += GalleryShot(u, vid, if (vid) c.getLong(2) / 1000 else 0, c.getString(3) ?: "")
            }
        }
    } catch (_: Exception) { /* permission not granted yet, the launcher asks and the sheet re-reads */ }
    return out
}

/** Bottom sheet for picking photos and videos to send. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GallerySheet(caption0: String, onDismiss: () -> Unit, onEdit: (List<Uri>) -> Unit,
                 onFiles: (List<Uri>) -> Unit, onSend: (List<Uri>, String, Boolean, Boolean) -> Unit, onPoll: () -> Unit,
                 onSchedule: (List<Uri>, String) -> Unit = { _, _ -> }) {
    // look supplies the colors used below as look.card, look.ink, look.muted and look.page.
    val look = LocalLook.current; val ctx = LocalContext.current
    // This starts from the permission state at first composition and is updated only by the
    // permission launcher's callback.
    var granted by remember { mutableStateOf(canSee(ctx)) }
    var shots by remember { mutableStateOf(emptyList<GalleryShot>()) }
    var album by remember { mutableStateOf("Recent") }
    var albumsOpen by remember { mutableStateOf(false) }
    // Folders are listed by size, so if Camera holds 40 items and Screenshots holds 12, Camera
    // comes first; shots without a bucket name get no folder.
    val folders = remember(shots) { shots.filter { it.album.isNotBlank() }.groupBy { it.album }.toList()
        .sortedByDescending { it.second.size } }
    // Three fixed names act as virtual albums; any other value is matched against bucket names.
    // Recent shows only the first 300 of the up to 3000 loaded.
    val visible = remember(shots, album) {
        when (album) {
            "All videos" -> shots.filter { it.video }; "All pictures" -> shots.filter { !it.video }
            "Recent" -> shots.take(300); else -> shots.filter { it.album == album }
        }
    }
    // The list order is the pick order, which sets both the badge numbers and the order handed to
    // onSend.
    var picked by remember { mutableStateOf(emptyList<Uri>()) }
    // This is seeded from caption0 only once, so a later change to caption0 does not reach an open
    // sheet.
    var sheetCaption by remember { mutableStateOf(caption0) }
    // This is set by a long press on the send button and opens the second sheet with the send
    // options.
    var longSend by remember { mutableStateOf(false) }
    // The effect is keyed on granted, so the library is read on first show if access already
    // exists, and again when the permission result turns granted to true.
    LaunchedEffect(granted) { if (granted) { shots = withContext(Dispatchers.IO) { recent(ctx) } } }
    // The callback ignores the returned map and re-checks through canSee, so a partial grant on
    // API 34 also counts.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted = canSee(ctx) }
    // This runs once per sheet; on API 34 and above it also asks for the user-selected visual
    // media permission, referenced by its string name.
    LaunchedEffect(Unit) { if (!granted) ask.launch(
        if (Build.VERSION.SDK_INT >= 34) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") else if (Build.VERSION.SDK_INT >= 33)
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) }

    // The camera writes into camFile; only a successful shot is handed to the editor.
    var camFile by remember { mutableStateOf<File?>(null) }
    // The result only reports success; the image itself is in camFile, which was set just before
    // launch.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        camFile?.let { if (ok) onEdit(listOf(Uri.fromFile(it))) }
    }
    // Multi picking for the Gallery and File buttons
    val system = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { u -> if (u.isNotEmpty()) onFiles(u) }
    // Everything below sits in one sheet; the long-press options open a separate sheet after it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = look.card) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f)) {
            // The album picker: tapping the title opens the list of albums and device folders.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    Row(Modifier.clip(RoundedCornerShape(8.dp)).clickable { albumsOpen = true }
                        .padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // While anything is picked, the title shows the count in place of the
                        // album name.
                        Text(if (picked.isEmpty()) album else "${picked.size} chosen", color = look.ink, fontSize = 19.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f))
                        Icon(Icons.Filled.ArrowDropDown, "Choose an album", tint = look.ink)
                    }
                    DropdownMenu(expanded = albumsOpen, onDismissRequest = { albumsOpen = false }) {
                        // The three virtual albums are always listed, even before any media has
                        // loaded.
                        listOf("Recent", "All videos", "All pictures").forEach { who ->
                            DropdownMenuItem(text = { Text(who, color = look.ink, fontWeight = FontWeight.SemiBold) },
                                onClick = { album = who; albumsOpen = false })
                        }
                        // Each folder row shows its item count under its name, taken from the
                        // grouped list.
                        folders.forEach { (name, list) ->
                            DropdownMenuItem(text = { Column { Text(name, color = look.ink)
                                Text("${list.size}", color = look.muted, fontSize = 12.sp) } },
                                onClick = { album = name; albumsOpen = false })
                        }
                    }
                }
                // Gallery and File open the system pickers, which work without the media permission.
                TextButton(onClick = { system.launch("image/*") }) { Text("Gallery") }
                TextButton(onClick = { system.launch("*/*") }) { Text("File") }
                TextButton(onClick = onPoll) { Text("Poll") }
            }
            // The notice is shown when granted is false; the grid below still renders so the
            // camera tile stays usable.
            if (!granted) Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Allow Raldevio to see your photos to choose them here, or use Gallery or File above.",
                    color = look.muted, fontSize = 15.sp)
                // This retry asks for the images and video permissions, or external storage before
                // API 33, and the result comes back through the same callback as the first
                // request.
                TextButton(onClick = { ask.launch(if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) }) { Text("Allow") }
            }
            // The grid is weighted so it takes the height left over after the header and the
            // caption row.
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f).padding(horizontal = 2.dp)) {
                // The first tile is not a photo. It is the door to taking one, and it is never read from the library, so it has to exist before permission is granted.
                item {
                    Box(Modifier.padding(2.dp).aspectRatio(1f).clickable {
                        // A fresh timestamped name in the cache directory keeps each capture from
                        // overwriting an earlier file.
                        val f = java.io.File(ctx.cacheDir, "shot-${System.currentTimeMillis()}.jpg")
                        // This must be set before launch, because the result callback reads
                        // camFile to find the image.
                        camFile = f
                        // The camera app writes through a content Uri served under the package
                        // name plus .provider, while the editor later receives a file Uri.
                        camera.launch(FileProvider.getUriForFile(ctx, "${ctx.packageName}.provider", f))
                    }.clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                        Box(Modifier.fillMaxSize().background(orange))
                        Icon(Icons.Filled.PhotoCamera, "Take a photo", tint = Color.White, modifier = Modifier.size(34.dp))
                    }
                }
                // Keys come from the Uri, so the grid keeps tile identity when the album filter
                // changes.
                items(visible, key = { it.uri.toString() }) { s ->
                    val on = picked.indexOf(s.uri)
                    // With nothing picked, tapping a photo opens it for editing and tapping a
                    // video starts the selection. Once anything is picked, every tap toggles that
                    // item in or out.
                    Box(Modifier.padding(2.dp).aspectRatio(1f).clickable {
                        // A single photo with no selection open goes straight to the editor.
                        if (on < 0 && picked.isEmpty() && !s.video) onEdit(listOf(s.uri))
                        else picked = if (on >= 0) picked - s.uri else picked + s.uri
                    }.clip(RoundedCornerShape(10.dp))) {
                        // The shot's Uri keys the decode, so a tile reused for another item
                        // reloads its bitmap.
                        Thumb(s)
                        // Video tiles get a duration chip in the lower corner, built from the
                        // whole seconds stored in secs.
                        if (s.video) Box(Modifier.padding(5.dp).background(Color(0x88000000), RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp).align(Alignment.BottomStart))
                            { Text(Calls.mmss(s.secs), color = Color.White, fontSize = 10.sp) }
                        // The badge shows the order the shot was picked in.
                        if (on >= 0) Box(Modifier.align(Alignment.TopEnd).padding(5.dp).size(24.dp)
                            .background(orange, CircleShape), contentAlignment = Alignment.Center)
                            { Text("${on + 1}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            // Both the mention row and the caption bar exist only while at least one item is
            // picked.
            if (picked.isNotEmpty()) MentionPicks(sheetCaption) { sheetCaption = it }
            // The insets keep the caption bar above the navigation bar and the keyboard.
            if (picked.isNotEmpty()) Row(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The placeholder is drawn under the inner field only while the caption is empty.
                BasicTextField(sheetCaption, { sheetCaption = it },
                    Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(look.page)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    textStyle = TextStyle(color = look.ink, fontSize = 16.sp), maxLines = 4, cursorBrush = SolidColor(orange),
                    decorationBox = { inner ->
                        if (sheetCaption.isEmpty()) Text("Add a caption", color = look.muted, fontSize = 16.sp); inner() })
                // A tap sends with both flags false; a long press opens the options sheet.
                Box(Modifier.padding(start = 8.dp).size(50.dp).clip(CircleShape).background(orange)
                    .combinedClickableCompat(onClick = { onSend(picked, sheetCaption, false, false) }, onLong = { longSend = true }),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Color.White)
                }
            }
        }
    }
    // The silent option passes true as the third flag and the full-size option passes true as the
    // fourth; each one closes this sheet before calling out.
    if (longSend) ModalBottomSheet(onDismissRequest = { longSend = false }) {
        SheetItem(Icons.Filled.NotificationsOff, "Send without sound") { longSend = false; onSend(picked, sheetCaption, true, false) }
        SheetItem(Icons.Filled.Hd, "Send without compression (full size)") { longSend = false; onSend(picked, sheetCaption, false, true) }
        // Scheduling uses its own callback, which by default does nothing.
        SheetItem(Icons.Filled.Schedule, "Schedule message") { longSend = false; onSchedule(picked, sheetCaption) }
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}

/**
 * On API 33 and above, image access alone counts, even with video denied; on API 34 a
 * user-selected partial grant also counts.
 */
private fun canSee(ctx: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 33) ctx.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == SPM ||
        (Build.VERSION.SDK_INT >= 34 && ctx.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == SPM)
    else ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == SPM
private const val SPM = android.content.pm.PackageManager.PERMISSION_GRANTED

/** Click and long click on one element. */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit, onLong: () -> Unit): Modifier =
    combinedClickable(onLongClick = onLong, onClick = onClick)

/** Thumbnail of one shot, decoded off the UI thread. */
@Composable internal fun Thumb(s: GalleryShot) {
    val ctx = LocalContext.current
    // The value stays null until decoding finishes, so nothing is drawn and the rounded tile stays
    // empty until then.
    val bmp = produceState<Bitmap?>(null, s.uri) { value = withContext(Dispatchers.IO) { thumbBitmap(ctx, s) } }
    // The crop scale fills the square tile, trimming whichever side of the bitmap is longer.
    bmp.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}
