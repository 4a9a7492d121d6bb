package co.raldevio.workspace

import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Loads a link preview once per url and caches it; a failed load caches null.
suspend fun loadLinkPreview(
    u: String,
    p: MutableState<JSONObject?>
) {
    if (!previews.containsKey(u)) {
        val preview: JSONObject? = try {
            // Uri.encode escapes the url so its own ? and & stay inside the u parameter.
            Net.get(
                "/api/chat/preview?u=" + Uri.encode(
                    u
                )
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // A load cancelled on its way caches nothing, so the card asks again next time.
            throw e
        } catch (e: Exception) {
            null
        }
        previews[u] = preview
        // p changes only on a cache miss; an already cached url leaves p untouched.
        p.value = preview
    }
}
