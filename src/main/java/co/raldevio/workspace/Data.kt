/*
 * Bundles the workspace state into one value; every field has an empty, null or false default, so
 * Data() needs no arguments.
 */
package co.raldevio.workspace

import org.json.JSONObject

data class Data(val me: Person? = null, val people: Map<Int, Person> = emptyMap(), val chans: Map<String, Chan> = emptyMap(), val msgs: Map<String, Msg> = emptyMap(), val reacts: Map<String, Map<Int, List<String>>> = emptyMap(), val prefs: JSONObject = JSONObject(), val typing: Map<String, List<String>> = emptyMap(), val loaded: Boolean = false, val error: String = "")
