package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Like LoginScreenAction4, but the first slot holds a callback instead of a state.
 */
class LoginScreenAction8(
    private val action: () -> Unit,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>
) : () -> Any? {
    /**
     * Forwards the captured values to loginScreenAction8 in order and returns its result.
     */
    override fun invoke(): Any? {
        return loginScreenAction8(
            action,
            state1,
            state2,
            scope,
            state4,
            state5
        )
    }
}
