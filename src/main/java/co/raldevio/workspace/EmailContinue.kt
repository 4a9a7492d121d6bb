package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The email step's Continue as a no-argument callback.
 */
class EmailContinue(
    private val email: MutableState<Any?>,
    private val name: MutableState<Any?>,
    private val step: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Any?>,
    private val err: MutableState<Any?>
) : () -> Any? {
    /**
     * Forwards its values to emailContinue in order and returns its result.
     */
    override fun invoke(): Any? {
        return emailContinue(
            email,
            name,
            step,
            scope,
            busy,
            err
        )
    }
}
