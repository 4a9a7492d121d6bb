/*
 * Click handler that starts RemoveMember in the given coroutine scope, so the click returns at
 * once while the save runs.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoveMemberAction(
    private val scope: CoroutineScope,
    private val c: Chan,
    private val p: Person,
    private val ctx: Context,
    private val nameState: MutableState<String>,
    private val aboutState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        // Each click launches a separate save.
        scope.launch(block = RemoveMember(c, p, ctx, nameState, aboutState))
    }
}
