package co.raldevio.workspace

import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Loads a link preview once per url and caches it; a failed load caches null.
suspend fun loadLinkPreview(
    u: String,
    p: MutableState<JSONObject?>
) {
    val cache = previews
    if (!cache.containsKey(u)) {
        val preview: JSONObject? = try {
            // Uri.encode escapes the url so its own ? and & stay inside the u parameter.
            Net.get(
                "/api/chat/preview?u=" + Uri.encode(
                    u
                )
            ) as JSONObject
        } catch (e: kotlinx.coroutines.CancellationException) {
            // A load cancelled on its way caches nothing, so the card asks again next time.
            throw e
        } catch (e: java.lang.Exception) {
            null
        }
        cache[u] = preview
        // p changes only on a cache miss; an already cached url leaves p untouched.
        p.value = preview
    }
}
