package co.raldevio.workspace

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import org.json.JSONObject
import kotlin.math.max

/** A photo or video the viewer can show — images in HEIC/SVG are left out. */
fun isViewable(f: JSONObject): Boolean {
    // A blank id is rejected because the id builds the file URL and the pager key.
    val id = f.optString("id"); if (id.isBlank()) return false
    val mime = f.optString("mime")
    // These are substring tests, so any mime containing "heic" or "svg" is left out.
    return (mime.startsWith("image/") && !mime.contains("heic") && !mime.contains("svg"))
        || mime.startsWith("video/")
}

/** Every viewable photo/video shared in a channel, oldest → newest. */
fun shotsIn(ch: String, d: Data): List<Shot> = d.msgs.values
    .filter { it.channel == ch && !it.pending }.sortedBy { it.at }
    .flatMap { m -> m.files.filter(::isViewable).map { Shot(m, it) } }

/** The photo/video gallery: a swipe pager for one channel opened at its current
 *  item. Double-tapping an image zooms it; while zoomed the pager locks so you pan, not
 *  page; swipe down while zoomed out to close. Top bar: ✕, sender, date, share, download. */
@Composable
fun MediaViewer(shots: List<Shot>, initialPage: Int, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val d = Store.data.collectAsState()
    // With no shots, max(0, -1) keeps the range 0..0, so coerceIn gets a valid range instead of
    // throwing.
    val pager = rememberPagerState(initialPage = initialPage.coerceIn(0, max(0, shots.size - 1))) { shots.size }
    // Chrome (top bar + caption) and the zoom state are kept for the whole gallery, not per page.
    val chromeState = remember { mutableStateOf(true) }; val chrome by chromeState
    val zoomedState = remember { mutableStateOf(false) }; val zoomed by zoomedState  // the open photo's zoom state
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        BackHandler(onBack = onClose)
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            // The key adds the index to the id after a '#', so the same file showing twice still
            // gets unique pager keys, and id "1" at page 12 never meets id "11" at page 2.
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed, key = { "${shots[it].f.optString("id")}#${it}" }
            ) { page -> MediaViewerPageContent(shots, pager, onClose, chromeState, zoomedState)(this, page) }
            // Top bar: close, sender, date and position, share and save; shown with the chrome.
            val current = shots.getOrNull(pager.currentPage)
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                AnimatedVisibility(chrome, modifier = Modifier.align(Alignment.TopCenter),
                    enter = fadeIn(), exit = fadeOut()) { MediaViewerHeader(current, shots, pager, d, ctx, onClose)(this) }
            }
            // The message's body.
            val body = current?.m?.body.orEmpty()
            if (body.isNotBlank()) {
                AnimatedVisibility(chrome, modifier = Modifier.align(Alignment.BottomCenter),
                    enter = fadeIn(), exit = fadeOut()) { MediaViewerCaption(body)(this) }
            }
        }
    }
}

/** One image page: pinch/pan/tap, double-tap zoom, drag-to-dismiss when zoomed out.
 *  Reports its zoom state upward so the pager can lock. */
@Composable
internal fun ZoomImage(url: String, onTap: () -> Unit, onZoom: (Boolean) -> Unit, onClose: () -> Unit = {}) {
    var scale by remember { mutableFloatStateOf(1f) }
    var pull  by remember { mutableFloatStateOf(0f) }   // vertical drag-to-dismiss
    var off by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize()
        .pointerInput(Unit) { detectTapGestures(
            onDoubleTap = { p -> if (scale > 1f) { scale = 1f; off = Offset.Zero } else { scale = 2.5f; off = (Offset(size.width / 2f, size.height / 2f) - p) * 1.5f } ; onZoom(scale > 1f) },
            onTap = { onTap() })  }
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets this gesture start even when the tap detector has
                // already taken the down event.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val ev = awaitPointerEvent(); val ch = ev.changes
                    // This adds up the movement of every pointer in the event, so a two-finger
                    // drag counts both fingers.
                    val pan = ch.map { it.position - it.previousPosition }.reduce { a, b -> a + b }
                    if (ch.size > 1) { val zoom = ev.calculateZoom(); scale = (scale * zoom).coerceIn(1f, 4f); off += pan * scale }
                    else if (scale > 1f) off += pan * scale
                    else pull += pan.y
                    // Drags are consumed while pinching or zoomed so the pager ignores them; a
                    // one-finger drag at scale 1 is left unconsumed so the pager can still swipe.
                    if (ch.size > 1 || scale > 1f || scale != 1f) ch.forEach { i -> i.consume() }
                    onZoom(scale > 1f) 
                } while (ch.any { it.pressed })
                // The pull is judged only once every finger lifts. Past 450px the viewer closes;
                // otherwise the image snaps back when pull resets.
                if (pull > 450f) onClose()
                pull = 0f
                // Scales just above 1 count as zoomed out, and the pan offset is cleared with
                // them.
                if (scale < 1.05f) { scale = 1f; off = Offset.Zero; onZoom(false) }
            }
        },
        contentAlignment = Alignment.Center) {
        // Pulling down shrinks the image by up to a quarter (400/1600) and fades it toward a third
        // opaque (600/900). A 200px pull gives a 0.875 scale factor and about 0.78 alpha.
        AsyncImage(url, null, Modifier.fillMaxSize().graphicsLayer(scaleX = scale * (1f - pull.coerceAtMost(400f)/1600f), scaleY = scale * (1f - pull.coerceAtMost(400f)/1600f), alpha = 1f - (pull.coerceAtMost(600f)/900f), translationX = off.x, translationY = off.y + pull), contentScale = ContentScale.Fit
        )
    }
}

/** A video page with system playback controls; tap toggles chrome. Pauses when paged away. */
@Composable
internal fun VideoPage(shot: Shot, current: Boolean, onTap: () -> Unit) {
    val ctx = LocalContext.current
    val view = remember { mutableStateOf<VideoView?>(null) }
    val now = rememberUpdatedState(current)
    // This only pauses on leaving the page; coming back does not resume playback.
    LaunchedEffect(current) { if (!current) view.value?.pause() }  // stop when paged off-screen
    // Stopping playback when the page leaves composition frees the player, and any error from it
    // is ignored.
    DisposableEffect(Unit) { onDispose { try { view.value?.stopPlayback() } catch (_: Throwable) {} } }
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) },
        contentAlignment = Alignment.Center) {
        AndroidView(factory = { c ->
            VideoView(c).apply {
                val mc = MediaController(c); mc.setAnchorView(this); setMediaController(mc)
                // Send the session cookie
                setVideoURI(Big.source(c, shot.f), mapOf("Cookie" to android.webkit.CookieManager.getInstance().getCookie(Net.BASE).orEmpty()))
                // The factory runs once, so this reads `current` as it is when the video is ready.
                setOnPreparedListener { if (now.value) start() }
                view.value = this
            }
        }, modifier = Modifier.fillMaxWidth())
    }
}

/** Save to Downloads straight from the server, auth via cookie; toasts when it starts or fails. */
fun saveFile(ctx: Context, f: JSONObject) {
    // This if has no braces, so it guards only the next line: the already-on-phone check runs only
    // for big files.
    if (Big.isBig(f))
    if (Big.local(ctx, f.optString("id")) != null) { toast(ctx, "It's already on this phone."); return }
    try {
        // Characters that are illegal in file names become "_", so "a/b:c.jpg" is saved as
        // "a_b_c.jpg" and cannot point into a subfolder.
        val name = f.optString("name").ifBlank { "saved-file" }.replace(Regex("[/\\\\:*?\"<>|]"), "_")
        val req = DownloadManager.Request(Uri.parse(Net.fileUrl(f.optString("id")) + "?dl=1"))
            .addRequestHeader("Cookie", android.webkit.CookieManager.getInstance().getCookie(Net.BASE).orEmpty())
            .setTitle(name).setMimeType(f.optString("mime").ifBlank { null })
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        // Any failure to build or enqueue the request ends in the catch below, which toasts the
        // message.
        val id = (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
    // For big files the DownloadManager id is passed to Big.downloading.
    if (Big.isBig(f)) Big.downloading(ctx, f.optString("id"), id)
        toast(ctx, "Saving $name to Downloads")
    } catch (e: Exception) { toast(ctx, "Couldn't save it: ${e.message}") }
}
