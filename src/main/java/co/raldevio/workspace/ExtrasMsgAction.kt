package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that passes its captured values to runMsgAction in constructor order.
 */
class ExtrasMsgAction(
    private val flag: Boolean,
    private val otherFlag: Boolean,
    private val text: String,
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val msg: Msg,
    private val context: Context
) : () -> Any? {

    override fun invoke(): Any? {
        return runMsgAction(flag, otherFlag, text, scope, state, msg, context)
    }
}
