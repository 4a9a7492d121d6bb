/*
 * Removes a person from a channel by saving the member list without their id.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RemoveMember(
    private val c: Chan,
    private val p: Person,
    private val ctx: Context,
    private val nameState: MutableState<String>,
    private val aboutState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val members = c.members - p.id
        // substringBefore keeps the whole name when it has no space; "A B" gives "A was removed".
        val note = p.name.substringBefore(' ') + " was removed"
        saveChatSettings(c, ctx, nameState, aboutState, members, note)
    }
}
