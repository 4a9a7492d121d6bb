/*
 * Pairs a message with one of its file objects, flagging video MIME types.
 */
package co.raldevio.workspace

import org.json.JSONObject

data class Shot(val m: Msg, val f: JSONObject) {
    val video get() = f.optString("mime").startsWith("video/")
}
