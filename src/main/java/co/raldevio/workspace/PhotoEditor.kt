/*
 * Edits a list of pictures in a full-screen dialog and renders the results as files for sending.
 * Each Uri gets one Edit, which holds its strokes, text stickers, turn, crop and loaded bitmap,
 * and both the screen and the render step read that same Edit. EditPage loads a small bitmap,
 * shows it shaped, and records strokes and sticker positions as fractions of the picture's width
 * and height. On send, sendEdits renders every Edit off the main thread. render applies the same
 * shape, redraws the strokes and stickers at the output size and writes a JPEG into the cache.
 */
package co.raldevio.workspace

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The pen and text colors offered. */
private val INKS = listOf(Color.White, Color.Black, Color(0xFFE53935), orange, Color(0xFFFDD835), Color(0xFF43A047), Color(0xFF1E88E5))

/**
 * The photo editor reached from the gallery's edit: one page per picture, drawing, text, a quarter
 * turn, undo/redo, full size and a caption. Send hands the rendered files to [onSend] with the
 * caption (null when blank) and the mode: "" to send, "silent" or "schedule" from the long press.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PhotoEditor(uris: List<Uri>, initialCaption: String, onClose: () -> Unit, onSend: (List<Pair<Uri, String>>, String?, String) -> Unit) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // Keyed on uris, so the same list keeps its edits across recompositions, while a new list
    // starts with fresh, empty edits.
    val edits = remember(uris) { uris.map { Edit(it) } }
    val pager = rememberPagerState { edits.size }
    val caption = remember { mutableStateOf(initialCaption) }
    val hd = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val sendMenu = remember { mutableStateOf(false) }
    val drawing = remember { mutableStateOf(false) }
    // The pen starts on the third ink in INKS.
    val color = remember { mutableStateOf(INKS[2]) }
    val selected = remember { mutableStateOf<Sticker?>(null) }
    val texting = remember { mutableStateOf<Sticker?>(null) }
    // The current page's edit. With no pictures getOrNull gives null, and the toolbar actions then
    // do nothing.
    val edit = edits.getOrNull(pager.currentPage)
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        BackHandler(onBack = onClose)
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
                Spacer(Modifier.weight(1f))
                // Undo moves the last stroke onto the undone stack and redo moves it back. Only
                // strokes take part, so text, the turn and the full-size switch are not undone.
                IconButton(onClick = { edit?.let { e -> e.strokes.removeLastOrNull()?.let { e.undone.add(it) } } }, enabled = edit?.strokes?.isNotEmpty() == true) {
                    Icon(Icons.AutoMirrored.Filled.Undo, "Undo", tint = Color.White) }
                IconButton(onClick = { edit?.let { e -> e.undone.removeLastOrNull()?.let { e.strokes.add(it) } } }, enabled = edit?.undone?.isNotEmpty() == true) {
                    Icon(Icons.AutoMirrored.Filled.Redo, "Redo", tint = Color.White) }
                // A flag, not a count: pressing twice goes back to upright, because shape adds at
                // most 90 degrees for it.
                IconButton(onClick = { edit?.let { it.turned = !it.turned } }) { Icon(Icons.Filled.RotateRight, "Turn", tint = Color.White) }
                // Opens the text dialog at the bottom of this function for a new, empty sticker in
                // the current pen color.
                IconButton(onClick = { texting.value = Sticker("", color.value, false, false) }) { Icon(Icons.Filled.TextFields, "Add text", tint = Color.White) }
                // While drawing is on, the pager can't be swiped and drags on the picture become
                // strokes.
                IconButton(onClick = { drawing.value = !drawing.value }) {
                    Icon(Icons.Filled.Draw, "Draw", tint = if (drawing.value) color.value else Color.White) }
                // Read only when sending, where it picks full size and higher JPEG quality in
                // render.
                IconButton(onClick = { hd.value = !hd.value }) { Icon(Icons.Filled.Hd, "Full size", tint = if (hd.value) orange else Color.White) }
            }
            // The colors show while drawing or while a text is selected, whose color they change.
            if (drawing.value || selected.value != null) Row(Modifier.fillMaxWidth().padding(8.dp)) {
                // Tapping a color sets the pen color and also recolors the selected sticker in
                // place.
                INKS.forEach { c ->
                    Box(Modifier.padding(4.dp).size(26.dp).clip(CircleShape).background(c)
                        .border(2.dp, if (c == color.value) orange else Color.Gray, CircleShape)
                        .clickable { ColorSetter(color)(c); selected.value?.color = c })
                }
            }
            // Swiping is off while drawing, so a horizontal drag draws a line instead of changing
            // the page.
            HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth(), userScrollEnabled = !drawing.value) { page ->
                EditPage(edits[page], drawing.value, color.value, selected, texting)
            }
            // imePadding keeps the caption field above the keyboard.
            Row(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(caption.value, TextSetter(caption),
                    Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(Color(0xFF222222)).padding(horizontal = 16.dp, vertical = 12.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 16.sp), maxLines = 4, cursorBrush = SolidColor(orange),
                    decorationBox = { inner -> GalleryCaptionSlot(LocalLook.current, caption)(inner) })
                // A tap sends; a long press offers sending without sound or scheduling.
                Box(Modifier.padding(start = 8.dp).size(50.dp).clip(CircleShape).background(if (busy.value) Color.Gray else orange)
                    .combinedClickable(onLongClick = { sendMenu.value = true },
                        onClick = { sendEdits(scope, busy, onSend, edits, ctx, hd, caption, "") }),
                    contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = Color.White) }
            }
        }
        // Opened by a long press on send. The sheet content offers the other send modes.
        if (sendMenu.value) ModalBottomSheet(onDismissRequest = { sendMenu.value = false }) {
            SendMenuContent(scope, edits, ctx, onSend, sendMenu, busy, hd, caption)
        }
        // Shown only while a sticker is being written and a page exists. Dismissing it clears
        // texting.
        texting.value?.let { s -> edit?.let { e -> TextSticker(s, color.value, TextCommit(e, s, selected, texting)) { texting.value = null } } }
    }
}

/** One picture: drawn strokes and text stickers over it. Drawing adds strokes; otherwise a sticker
 *  is dragged to move it, tapped to select it and tapped again to change its text. */
@Composable
private fun EditPage(e: Edit, drawing: Boolean, color: Color, selected: MutableState<Sticker?>, texting: MutableState<Sticker?>) {
    val ctx = LocalContext.current
    // Loads once per Edit, on the IO dispatcher, with a 2048 limit. The result stays in e.bmp, so
    // returning to a page doesn't load it again, and render reuses it.
    LaunchedEffect(e) { if (e.bmp == null) e.bmp = withContext(Dispatchers.IO) { load(ctx, e.uri, 2048) } }
    // The picture as shown: the small copy with the turn and the crop applied.
    val bmp = e.bmp
    // Rebuilt only when the bitmap, turn, crop or straightening changes. Strokes and stickers are
    // drawn on top, so editing them never reshapes the bitmap.
    val shown = remember(bmp, e.turned, e.crop, e.straight) { bmp?.let { shape(e.smallFor(it), e) } }
    // Stores the shaped bitmap on the Edit after each successful composition.
    SideEffect { e.shown = shown }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Until the bitmap loads, only the loading text shows and no gestures are set up.
        if (shown == null) { Text("Loading…", color = Color.Gray); return@Box }
        // The box takes the picture's own aspect ratio, so w and h are exactly the picture's size
        // on screen and fractions map straight onto it.
        BoxWithConstraints(Modifier.aspectRatio(shown.width.toFloat() / shown.height)) {
            val w = constraints.maxWidth.toFloat(); val h = constraints.maxHeight.toFloat()
            Image(shown.asImageBitmap(), null, Modifier.fillMaxSize())
            // Keyed on drawing and color, so the gesture handler restarts when the mode or pen
            // color changes and new strokes pick up the new color.
            androidx.compose.foundation.Canvas(Modifier.fillMaxSize().pointerInput(drawing, color) {
                // A new stroke clears the redo stack. Points are kept as fractions: on a 1080 px
                // wide view, a touch at x = 540 is stored as 0.5. Width 0.012 of the picture's
                // width is about 13 px there.
                if (drawing) detectDragGestures(onDragStart = { p ->
                    e.undone.clear(); e.strokes.add(Stroke(color, 0.012f).also { it.pts.add(Offset(p.x / w, p.y / h)) })
                }) { ch, _ -> e.strokes.lastOrNull()?.pts?.add(Offset(ch.position.x / w, ch.position.y / h)) }
                else detectTapGestures { selected.value = null }
            }) {
                // Each stroke is drawn as segments between consecutive points, so a stroke with a
                // single point draws nothing.
                e.strokes.forEach { s ->
                    for (i in 1 until s.pts.size) drawLine(s.color, Offset(s.pts[i - 1].x * w, s.pts[i - 1].y * h),
                        Offset(s.pts[i].x * w, s.pts[i].y * h), s.width * w, StrokeCap.Round)
                }
            }
            val dens = LocalDensity.current
            e.stickers.forEach { s ->
                val fs = with(dens) { (s.size * w).toSp() }
                Text(s.text, color = s.color, fontSize = fs,
                    modifier = Modifier.offset { IntOffset((s.x * w).roundToInt(), (s.y * h).roundToInt()) }
                        .then(if (s.box) Modifier.background(Color(0x88000000), RoundedCornerShape(6.dp)) else Modifier)
                        .then(if (selected.value === s) Modifier.border(1.dp, Color.White) else Modifier)
                        .pointerInput(s) { detectDragGestures { ch, d -> ch.consume(); s.x = (s.x + d.x / w).coerceIn(0f, 1f); s.y = (s.y + d.y / h).coerceIn(0f, 1f) } }
                        .clickable { if (selected.value === s) texting.value = s else selected.value = s })
            }
        }
    }
}

/** The text of a sticker being written or changed; Done commits it (blank removes it). */
@Composable
private fun TextSticker(s: Sticker, color: Color, done: TextCommit, onDismiss: () -> Unit) {
    // Keyed on the sticker, so opening a different sticker starts from its own text and box
    // setting.
    val text = remember(s) { mutableStateOf(s.text) }
    val box = remember(s) { mutableStateOf(s.box) }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton({ done(text.value, if (s.text.isEmpty()) color else s.color, box.value) }) { Text("Done") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        text = { Column {
            OutlinedTextField(text.value, TextSetter(text), Modifier.fillMaxWidth(), label = { Text("Text") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Checkbox(box.value, { box.value = it }); Text("On a dark box")
            }
        } })
}

/** Renders every edit in the background, then hands the files to onSend with the caption and the
 *  mode; a second press while busy is ignored. */
internal fun sendEdits(scope: CoroutineScope, busy: MutableState<Boolean>, onSend: (List<Pair<Uri, String>>, String?, String) -> Unit,
                           edits: List<Edit>, ctx: Context, hd: MutableState<Boolean>, caption: MutableState<String>, mode: String) {
    // The busy flag turns away a second send while one is rendering. finally clears it even when
    // rendering fails.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val files = withContext(Dispatchers.IO) { renderEdits(edits, ctx, hd) }
            // The caption is trimmed, and one that is empty after trimming is passed as null.
            onSend(files, caption.value.trim().ifEmpty { null }, mode)
        } catch (e: Exception) { toast(ctx, e.message ?: "Couldn't prepare the picture.") }
        finally { busy.value = false }
    }
}

/** One edited picture as a JPEG in the cache, with its name: full size when [hd], else at most
 *  1080 px on the long side. An unchanged full-size picture goes as it is. */
internal fun render(ctx: Context, e: Edit, hd: Boolean): Pair<Uri, String> {
    val name = "photo-${System.currentTimeMillis()}.jpg"
    // A full-size send of a picture whose Edit reports no change returns the original Uri
    // untouched, with no re-encoding.
    if (hd && !e.changed) return e.uri to name
    // Prefers the bitmap EditPage already loaded. Only when there is none does it decode here, up
    // to 8192 for full size or 2048 otherwise. A failed read throws, and sendEdits shows the
    // message as a toast.
    val src = e.bmp ?: load(ctx, e.uri, if (hd) 8192 else 2048) ?: throw IllegalStateException("Couldn't read the picture.")
    val base = shape(if (hd) src else e.smallFor(src), e)
    // Canvas needs a mutable bitmap, and the shaped one may not be mutable, so drawing goes onto a
    // mutable ARGB_8888 copy.
    val out = base.copy(Bitmap.Config.ARGB_8888, true)
    val c = Canvas(out); val w = out.width.toFloat(); val h = out.height.toFloat()
    // Strokes are scaled by the output size, using the same fractions as on screen. For example,
    // 0.5 on a 2000 px wide output lands at 1000.
    e.strokes.forEach { s ->
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = s.color.toArgb(); strokeWidth = s.width * w; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        for (i in 1 until s.pts.size) c.drawLine(s.pts[i - 1].x * w, s.pts[i - 1].y * h, s.pts[i].x * w, s.pts[i].y * h, p)
    }
    e.stickers.forEach { s ->
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = s.color.toArgb(); textSize = s.size * w }
        val x = s.x * w; val y = s.y * h
        // The box starts at the sticker's corner. It is as wide as the text plus one pad and 1.3
        // times the text size tall, so a 40 px text gets a 52 px box.
        if (s.box) c.drawRoundRect(RectF(x, y, x + p.measureText(s.text) + textPad(p), y + p.textSize * 1.3f),
            8f, 8f, Paint().apply { color = 0x88000000.toInt() })
        // drawText places the baseline at y, so adding the text size puts the text's top near the
        // corner. Shifting by half a pad centres it in the box.
        c.drawText(s.text, x + textPad(p) / 2, y + p.textSize, p)
    }
    // The edits folder in the cache is created on first use.
    val f = File(File(ctx.cacheDir, "edits").apply { mkdirs() }, name)
    // Quality is 95 for full size and 85 otherwise.
    f.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, if (hd) 95 else 85, it) }
    return Uri.fromFile(f) to name
}

/**
 * The pad is a fifth of the text size, for example 8 px for 40 px text.
 */
private fun textPad(p: Paint) = p.textSize * 0.2f

/** The picture decoded at most about [max] px on its long side. */
private fun load(ctx: Context, uri: Uri, max: Int): Bitmap? = try {
    // This first pass only reads the size and decodes no pixels.
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) }
    // The sample size doubles while halving again still leaves the long side at max or more. With
    // 8000 px and max 2048, s goes 1 → 2 and stops because 8000 / 4 = 2000, so the result is about
    // 4000 px.
    var s = 1; while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= max) s *= 2
    // A second stream is opened because the first one was consumed by the bounds pass. Any
    // failure, including a missing stream, yields null.
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
} catch (e: Exception) { null }

/** The turn (a quarter clockwise), the straightening angle and the normalized crop window. */
private fun shape(b: Bitmap, e: Edit): Bitmap {
    var out = b
    // One matrix applies the quarter turn and the straightening angle together. For example,
    // turned with straight 5 rotates by 95 degrees. For angles that are not right angles, the
    // resulting bitmap grows to the rotated bounds.
    if (e.turned || e.straight != 0f) out = Bitmap.createBitmap(out, 0, 0, out.width, out.height,
        Matrix().apply { postRotate((if (e.turned) 90f else 0f) + e.straight) }, true)
    val r = e.crop
    // The full window means no crop, so that step is skipped.
    if (r != androidx.compose.ui.geometry.Rect(0f, 0f, 1f, 1f)) {
        // The crop fractions apply to the rotated bitmap. For example, a 1000 px width with left
        // 0.25 and width 0.5 gives x = 250 and a width of 500. The width and height are clamped to
        // fit inside the bitmap and are kept at 1 or more.
        val x = (r.left * out.width).toInt(); val y = (r.top * out.height).toInt()
        out = Bitmap.createBitmap(out, x, y, maxOf(1, (r.width * out.width).toInt().coerceAtMost(out.width - x)),
            maxOf(1, (r.height * out.height).toInt().coerceAtMost(out.height - y)))
    }
    // When there is no turn, straightening or crop, this is the same bitmap that was passed in.
    return out
}
