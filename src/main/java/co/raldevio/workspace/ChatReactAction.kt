/*
 * Packages a quickReact call as a no-argument function object; each invoke passes the captured
 * scope, state, index, message and context.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ChatReactAction(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val index: Int,
    private val msg: Msg,
    private val context: Context
) : () -> Unit {
    override fun invoke() = quickReact(scope, state, index, msg, context)
}
