/*
 * Renders one tappable reaction as a grid cell and reacts to the selected message when tapped. The
 * tap clears both popup states, then starts the suspend call on the supplied scope, because a
 * click handler cannot suspend.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatScreenReactionItem(
    private val scope: CoroutineScope,
    private val sel: Msg,
    private val reactions: State<List<String>>,
    private val menu: MutableState<Msg?>,
    private val allReacts: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(items: LazyGridItemScope, index: Int) {
        // Reading reactions.value here makes the cell recompose when the list changes. The index
        // must be within the current list, or this line throws.
        val s = reactions.value[index]
        Text(
            s,
            Modifier
                .clip(CircleShape)
                .clickable {
                    // Close the menu and the full reaction picker, then react in the background.
                    menu.value = null
                    allReacts.value = false
                    // The reaction goes to sel, the message this item was built for, even though
                    // menu was just cleared.
                    scope.launch { reactToSelectedMessage(sel, s) }
                }
                .padding(7.dp),
            fontSize = 26.sp,
        )
    }
}
