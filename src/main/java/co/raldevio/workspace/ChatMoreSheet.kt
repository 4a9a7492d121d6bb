/*
 * Builds the action rows of a chat's more sheet as a ColumnScope extension, so they render inside
 * the caller's column. Pin and mute labels come from the "pinned" and "mute" preference lists in
 * the current Data, and are read again on each recomposition. Two flags owned by the caller
 * control visibility: moreState hides this sheet and settingsState opens the info screen. The pin,
 * mute and meet work is launched in the caller's scope, while the web action passes a path to
 * onWeb.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the chat's "more" bottom sheet; every action closes the sheet first. */
internal class ChatMoreSheet(
  private val ch: String,
  private val c: Chan,
  private val settingsState: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val dState: State<Data>,
  private val uri: UriHandler,
  private val onWeb: (String) -> Unit,
  private val moreState: MutableState<Boolean>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // Reading dState.value during composition makes these rows recompose whenever the Data
    // changes.
    val pinned = Store.prefList("pinned", dState.value)
      .contains(ch)
    val muted = Store.prefList("mute", dState.value)
      .contains(ch)
    // Direct messages that are not groups have no info screen.
    if (c.group || c.kind != "dm") {
      // For example, a group with 4 members reads "Group info and members (4)".
      SheetItem(Icons.Filled.Settings, if (c.group) "Group info and members (${c.members.size})" else "Channel info and members (${c.members.size})") {
        moreState.value = false
        settingsState.value = true
      }
    }
    SheetItem(Icons.Filled.PushPin, if (pinned) "Unpin from the top" else "Pin to the top") {
      moreState.value = false
      // The label flips only once the chat's id appears in, or leaves, the pinned list in dState.
      scope.launch { toggleChatPin(ch, ctx) }
    }
    // The icon shows the state a tap would switch to, so a muted chat shows the active bell.
    SheetItem(if (muted) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsOff, if (muted) "Unmute" else "Mute") {
      moreState.value = false
      scope.launch { toggleChatMute(ch, ctx) }
    }
    SheetItem(Icons.Filled.VideoCall, "Meet now (post a Google Meet link)") {
      moreState.value = false
      // dState is read at tap time, not captured at composition.
      scope.launch { startChatMeetCall(c, ctx, ch, uri, dState) }
    }
    SheetItem(Icons.Filled.OpenInBrowser, "Open on the web (threads, polls, settings)") {
      moreState.value = false
      // For ch "abc", the path is "messages/abc".
      onWeb("messages/$ch")
    }
    // Keeps the last row above the navigation bar.
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
  }
}
