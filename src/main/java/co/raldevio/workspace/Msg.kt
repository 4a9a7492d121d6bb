package co.raldevio.workspace

import org.json.JSONObject

/** One chat message as Store.msg builds it from its document; raw is the document itself. */
data class Msg(val id: String, val channel: String, val body: String, val by: String, val byId: Int, val at: String,
               val replyTo: String, val thread: String, val files: List<JSONObject>, val edited: Boolean, val call: JSONObject?,
               val raw: JSONObject = JSONObject(), val pending: Boolean = false, val error: String = "")
