package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument callback over captured values; the scope takes the fourth slot, between state2 and
 * state4.
 */
class LoginScreenAction4(
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>
) : () -> Any? {
    /**
     * Forwards every captured value to loginScreenAction4 in order and returns its result.
     */
    override fun invoke(): Any? {
        return loginScreenAction4(
            state0,
            state1,
            state2,
            scope,
            state4,
            state5
        )
    }
}
