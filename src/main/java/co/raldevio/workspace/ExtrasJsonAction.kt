package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Wraps the captured values as a zero-argument callback that just forwards them to runJsonAction.
 */
class ExtrasJsonAction(
    private val scope: CoroutineScope,
    private val json: JSONObject,
    private val otherJson: JSONObject,
    private val context: Context,
    private val state: MutableState<Boolean>
) : () -> Any? {

    override fun invoke(): Any? {
        return runJsonAction(scope, json, otherJson, context, state)
    }
}
