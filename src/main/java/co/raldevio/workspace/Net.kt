package co.raldevio.workspace

import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Native networking against the web API. Core data returns as JSON so every screen renders natively. */
object Net {

    /**
     * Trailing slash trimmed so paths that start with "/" join to a single slash, e.g. BASE +
     * "/api/notes". The JVM system property raldevio.base (e.g. "http://127.0.0.1:8765") points it at
     * another server, such as the stand-in on this machine.
     */
    val BASE = (System.getProperty("raldevio.base") ?: "https://dashboard.workspace.example/").trimEnd('/')

    /** A failed request, carrying the HTTP status code of the reply. */
    class Failed(message: String, val code: Int) : Exception(message)

    // The SAME WebView cookie jar as the web app, so a sign-in there covers the native API too.
    private object Jar : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val cm = CookieManager.getInstance()
            // Each cookie is stored under the response URL, and flush persists it so the WebView
            // sees the same session.
            cookies.forEach { cm.setCookie(url.toString(), it.toString()) }
            cm.flush()
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // getCookie returns one "a=1; b=2" header string, or null when nothing matches the
            // URL.
            val raw = CookieManager.getInstance().getCookie(url.toString()) ?: return emptyList()
            // Pieces that fail to parse are dropped rather than failing the request.
            return raw.split(";").mapNotNull { Cookie.parse(url, it.trim()) }
        }
    }

    val http = OkHttpClient.Builder()
        .cookieJar(Jar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    fun signedIn(): Boolean =
        CookieManager.getInstance().getCookie(BASE).orEmpty().contains("raldevio_session=")

    fun signOut() {
        // Clears every WebView cookie, so the web app is signed out too.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    // ---- requests (suspend variants run on Dispatchers.IO) ----

    internal fun req(path: String) = Request.Builder()
        .url(BASE + path)
        .header("X-Requested-With", "raldevio")
        .header("User-Agent", "RaldevioApp/1.1.98 native Android")

    /** Send and parse. Throws [Failed] with the server's own "error" message on a non-2xx reply. */
    internal fun run(r: Request): JSONObject = http.newCall(r).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        // An empty body also fails to parse and counts as non-JSON.
        val json = try { JSONObject(body) } catch (e: Exception) { null }
        // The API speaks JSON for every outcome, so an unparsable body means a network firewall
        // intercepted the call and answered with something other than our API.
        if (json == null)
            throw Failed(
                if (resp.isSuccessful) "The server's firewall is blocking this network for now. Try again in a minute."
                else "Couldn't reach the workspace (${resp.code}).",
                resp.code
            )
        // Falls back to a generic message with the status code when the reply has no "error"
        // field.
        if (!resp.isSuccessful) throw Failed(json.optString("error", "Something went wrong (${resp.code})."), resp.code)
        json
    }

    suspend fun get(path: String): JSONObject =
        withContext(Dispatchers.IO) { run(req(path).get().build()) }

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) { run(req(path).post(body.toString().toRequestBody(JSON)).build()) }

    suspend fun put(path: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { run(req(path).put(body.toString().toRequestBody(JSON)).build()) }

    suspend fun delete(path: String): JSONObject =
        withContext(Dispatchers.IO) { run(req(path).delete().build()) }

    suspend fun upload(path: String, body: RequestBody): JSONObject =
        withContext(Dispatchers.IO) { run(req(path).post(body).build()) }

    // Blocking variants, for callers already on a worker thread.
    fun postNow(path: String, body: JSONObject = JSONObject()): JSONObject =
        run(req(path).post(body.toString().toRequestBody(JSON)).build())

    fun getNow(path: String): JSONObject = run(req(path).get().build())

    /** The web API's raw-file download URL, used with the shared cookie jar. */
    fun fileUrl(id: String) = "$BASE/api/files/$id"

    internal val JSON = "application/json; charset=utf-8".toMediaType()
}
