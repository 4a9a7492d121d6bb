package co.raldevio.workspace

import android.app.Activity
import android.content.Context
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/**
 * Test support: the stand-in workspace server (stubs/server.py) on 127.0.0.1 with the app's base pointed at it,
 * people who act on the server over HTTP, and a driver for the Compose screen through its semantics tree.
 * Each test class runs in its own JVM, so each gets a fresh server.
 */
object StandIn {
    private val log = CopyOnWriteArrayList<String>()

    /** The server's base URL; the first use starts it and sets the app's `raldevio.base`. */
    val base: String by lazy {
        val dir = System.getProperty("stubs.dir") ?: "stubs"
        val p = ProcessBuilder("python3", File(dir, "server.py").path, "--port", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val url = out.readLine()?.substringAfter("listening on ")?.trim() ?: error("the stand-in server did not start")
        // The stream closes when the server is stopped at exit.
        Thread { runCatching { out.forEachLine { log.add(it) } } }.apply { isDaemon = true }.start()
        System.setProperty("raldevio.base", url)
        url
    }

    /** The sign-in code the server last mailed to this address. */
    fun code(email: String): String {
        waitFor("a code for $email") { log.any { it.startsWith("login code for $email:") } }
        return log.last { it.startsWith("login code for $email:") }.substringAfterLast(' ')
    }

    /** Signs the app in with a password, in Lite mode so the native screens show. */
    fun signIn(ctx: Context, email: String = AMARA, password: String = AMARA_PASS) {
        base
        Mode.set(ctx, true)
        Net.postNow("/api/app/login", JSONObject().put("email", email).put("password", password))
    }

    /** Someone on the server with a session of their own. */
    class Member(email: String, password: String) {
        private var cookie = ""
        init { call("POST", "/api/app/login", JSONObject().put("email", email).put("password", password)) }
        fun get(path: String) = call("GET", path, null)
        fun post(path: String, body: JSONObject = JSONObject()) = call("POST", path, body)
        fun put(path: String, body: JSONObject) = call("PUT", path, body)
        fun delete(path: String) = call("DELETE", path, null)
        private fun call(method: String, path: String, body: JSONObject?): JSONObject {
            val c = URL(base + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
            if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toString().toByteArray()) } }
            val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            check(c.responseCode < 400) { "$method $path: ${c.responseCode} $text" }
            return JSONObject(text)
        }
    }

    /**
     * Compose's process-wide AndroidUiDispatcher.Main keeps the first test's Choreographer and any dispatch that test left
     * scheduled, so later tests in this JVM would never recompose: point it at this test's Choreographer with nothing pending.
     */
    fun freshUi() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(o: Any, field: String, v: Any) = o.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(o, v)
        fun get(o: Any, field: String) = o.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(o)
        set(d, "choreographer", Choreographer.getInstance()); set(d.frameClock, "choreographer", Choreographer.getInstance())
        (get(d, "toRunTrampolined") as MutableCollection<*>).clear(); (get(d, "toRunOnFrame") as MutableCollection<*>).clear()
        set(d, "scheduledTrampolineDispatch", false); set(d, "scheduledFrameDispatch", false)
    }

    /** Lets the main looper run (16 ms frames) until cond holds, or fails after timeout. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The windows on screen: the activity's and those of dialogs and bottom sheets. */
    private fun windows(a: Activity): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        return (listOf(a.window.decorView) + views.filterIsInstance<View>()).distinct()
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Robolectric never draws, so Compose lays out a change (and composes new list rows) only when its views are asked to. */
    fun relayout(a: Activity) {
        windows(a).flatMap(::all).forEach { it.requestLayout() }
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    fun nodes(a: Activity): List<SemanticsNode> {
        relayout(a)
        return windows(a).flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text, field value and content description on screen. */
    fun texts(a: Activity): List<String> = nodes(a).flatMap { it.words() }

    /** Waits until some text on screen contains s. */
    fun see(a: Activity, s: String, timeoutMs: Long = 10_000) = waitFor("\"$s\" on screen (have ${texts(a)})", timeoutMs) { texts(a).any { it.contains(s) } }

    private fun find(a: Activity, s: String, action: (SemanticsNode) -> Boolean): SemanticsNode {
        see(a, s)
        val hits = nodes(a).filter { n -> n.words().any { it.contains(s) } }
        // The topmost match (a sheet or screen over another is later in the tree), then the node itself or the nearest
        // parent that has the action (a button around its label).
        return hits.reversed().firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull(action) } ?: error("nothing to act on at \"$s\"")
    }

    fun click(a: Activity, s: String) {
        find(a, s) { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    fun longClick(a: Activity, s: String) {
        find(a, s) { it.config.getOrNull(SemanticsActions.OnLongClick) != null }.config[SemanticsActions.OnLongClick].action!!.invoke()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    /** Types into the field that shows s (its label, placeholder or value). */
    fun type(a: Activity, s: String, value: String) {
        find(a, s) { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    /** A 1×1 PNG. */
    val PNG: ByteArray = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    const val AMARA = "amara@raldevio.example"
    const val AMARA_PASS = "amara-pass-1"
    const val BEKELE = "bekele@raldevio.example"
    const val BEKELE_PASS = "bekele-pass-2"
    const val DAWIT = "dawit@raldevio.example"
    const val DAWIT_PASS = "dawit-pass-4"
}
