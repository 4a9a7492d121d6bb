package co.raldevio.workspace

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the stand-in server, then MainActivity under Robolectric, the host's part and no more. Prints what
 * the screen shows and, where native graphics load (x86_64), saves a picture of it. Run only by start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        println("stand-in workspace server: ${StandIn.base}")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIn.waitFor("the first screen") { StandIn.texts(a).isNotEmpty() }
        println("MainActivity shows:")
        StandIn.texts(a).forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val out = File(System.getProperty("start.shot") ?: "screen.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: ${out.absolutePath}")
        }
    }
}
