/*
 * Leaves a channel by saving its member list without me, with the note "You left"; onDismiss and
 * onLeft are called only when the save succeeds.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LeaveChat(
    private val c: Chan,
    private val me: Int,
    private val onDismiss: () -> Unit,
    private val onLeft: () -> Unit,
    private val ctx: Context,
    private val nameState: MutableState<String>,
    private val aboutState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The sheet's name and about edits are saved in the same request.
        val members = c.members - me
        // Close the sheet only when the save went through.
        if (saveChatSettings(c, ctx, nameState, aboutState, members, "You left")) {
            onDismiss()
            onLeft()
        }
    }
}
