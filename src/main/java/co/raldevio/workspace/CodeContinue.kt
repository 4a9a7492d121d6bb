package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The code step's Continue as a no-argument callback; like EmailContinue, but it starts with the
 * callback run on success.
 */
class CodeContinue(
    private val onDone: () -> Unit,
    private val email: MutableState<Any?>,
    private val code: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Any?>,
    private val err: MutableState<Any?>
) : () -> Any? {
    /**
     * Forwards its values to codeContinue in order and returns its result.
     */
    override fun invoke(): Any? {
        return codeContinue(
            onDone,
            email,
            code,
            scope,
            busy,
            err
        )
    }
}
