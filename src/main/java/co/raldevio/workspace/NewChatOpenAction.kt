/*
 * Wraps the new-chat open step as a plain callback that launches the suspending step in the given
 * scope.
 */
package co.raldevio.workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NewChatOpenAction(
    private val scope: CoroutineScope,
    private val p: Person,
    private val onDismiss: () -> Unit,
    private val onOpen: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch { NewChatOpenCoroutine(p, onDismiss, onOpen)() }
    }
}
