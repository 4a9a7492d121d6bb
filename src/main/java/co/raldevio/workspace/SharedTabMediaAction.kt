/*
 * Builds a click handler that gives onMedia the media as Shot objects in reverse order, plus f's
 * position in that reversed list. For five items with f at index 1, the position is 3.
 */
package co.raldevio.workspace

import org.json.JSONObject

internal fun SharedTabMediaAction(onMedia: (List<Shot>, Int) -> Unit, media: List<Pair<Msg, JSONObject>>, f: JSONObject): () -> Unit =
    {
        val shots = media.map { Shot(it.first, it.second) }.reversed()
        // Position of f within the reversed list
        val idx = media.size - 1 - media.indexOfFirst { it.second === f }
        onMedia(shots, idx)
    }
