/*
 * Renders the body of a chat settings sheet: name and about fields with a save button, the member
 * list, a leave action and a picker for adding people. Draft text, the picker's open flag and the
 * shared data all live in state the caller passes in, so the caller owns them across
 * recompositions. Every network call through Chans runs in the given scope, and each failure is
 * caught and reported with a toast. Editing, adding and removing are allowed when canManage is
 * true or the chat is a group.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so it must be called inside a Column, and its children stack directly
 * in the caller's column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ChatSettingsSheetBody(
    chan: Chan,
    dataState: State<Data>,
    onPerson: (Int) -> Unit,
    me: Int,
    look: Look,
    canManage: Boolean,
    scope: CoroutineScope,
    nameState: MutableState<String>,
    aboutState: MutableState<String>,
    ctx: Context,
    onDismiss: () -> Unit,
    onLeft: () -> Unit,
    addingState: MutableState<Boolean>,
) {
          Column(Modifier.padding(horizontal = 20.dp)) {
            Text(if (chan.group) "Group" else "Channel", color = look.ink, fontWeight = FontWeight.Bold, fontSize = 19.sp)
            // In a group, any member may rename the chat. In a channel, only a manager may.
            OutlinedTextField(nameState.value, onValueChange = { nameState.value = it }, singleLine = true,
              enabled = canManage || chan.group,
              label = { Text("Name") },
              modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            // Groups show no about field, but saving still sends aboutState, which then falls back
            // to the current about.
            if (!chan.group) {
              OutlinedTextField(aboutState.value, onValueChange = { aboutState.value = it },
                enabled = canManage, label = { Text("About") }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            }
            if (canManage || chan.group) {
              Button(onClick = {
                scope.launch {
                  // A blank field keeps the current value. For example, a name of "  " trims to ""
                  // and chan.name is sent. If about is blank and chan.about is also empty, null is
                  // sent.
                  try { Chans.update(chan.id, nameState.value.trim().ifEmpty { chan.name },
                    aboutState.value.trim().ifEmpty { chan.about }.ifEmpty { null })
                    // Refresh runs only after update returns. If either call throws, the "Couldn't
                    // save" toast replaces "Saved".
                    Chans.refresh(ctx)
                    toast(ctx, "Saved")
                  } catch (e: Throwable) { toast(ctx, "Couldn't save") }
                }
              }, modifier = Modifier.padding(top = 8.dp),
                shape = RoundedCornerShape(10.dp)) { Text("Save changes") }
            }
            // Members header + add button
            Row(modifier = Modifier.padding(top = 14.dp),
              verticalAlignment = Alignment.CenterVertically) {
              // The count uses the raw id list, so it can exceed the rows below, because ids
              // missing from people are dropped there.
              Text("${chan.members.size} members", color = look.muted, fontSize = 14.sp,
                modifier = Modifier.weight(1f))
              if (canManage || chan.group)
                TextButton(onClick = { addingState.value = true }) { Text("+ Add people") }
            }
          }
          // The height cap keeps the list from pushing the leave item and the spacer off the
          // sheet.
          LazyColumn(Modifier.heightIn(max = 380.dp)) {
            // resolve member ids to people, sorted for a stable order
            val members = chan.members.mapNotNull { id -> dataState.value.people[id] }
              .sortedBy { it.id }
            // Keying by person id keeps each row's swipe state attached to that person when the
            // list changes.
            items(members.size, key = { i -> members[i].id }) { i ->
              val p = members[i]
              val isOwner = chan.owner == p.id
              // swipe left to remove a member
              androidx.compose.material3.SwipeToDismissBox(
                state = androidx.compose.material3.rememberSwipeToDismissBoxState(
                  confirmValueChange = {
                    if (it == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart
                      && (canManage || chan.group) && !isOwner) {
                      // The row is dismissed as soon as the remove request starts, and a failed
                      // request says so. The owner's row can never be swiped away.
                      scope.launch { try { Chans.moderate(chan.id, "remove", p.id, null) } catch (_: Throwable) { toast(ctx, "Couldn't update membership") } }
                      // Returning true lets the row settle as dismissed. Any other swipe, a user
                      // without rights, or the owner's row returns false, and the row springs
                      // back.
                      true
                    } else false
                  },
                ),
                enableDismissFromStartToEnd = false,
                backgroundContent = {}) {
                Row(Modifier.clickable { onPerson(p.id) }.padding(horizontal = 20.dp, vertical = 9.dp),
                  verticalAlignment = Alignment.CenterVertically) {
                  // A corner radius equal to the box size turns the box into a circle.
                  Box(Modifier.size(34.dp).clip(RoundedCornerShape(34.dp)).background(avatarColor(p)),
                    contentAlignment = Alignment.Center) {
                    // Without an avatar, the first character of the name is shown. An empty name
                    // shows nothing.
                    Text((p.avatar ?: p.name.take(1)),
                      color = if (Prefs.currentTheme.isDark) Color(0xFF09140F) else Color(0xFFFFFFFF),
                      fontWeight = FontWeight.Bold, fontSize = 12.sp)
                  }
                  Column(Modifier.padding(start = 10.dp).weight(1f)) {
                    Text(p.name, color = look.ink, fontWeight = FontWeight.SemiBold)
                    Text("${p.role}  ·  ${p.status}", color = look.muted, fontSize = 12.sp)
                  }
                  // The owner label wins over "You", so a user who owns the chat sees "Owner" on
                  // their own row.
                  if (isOwner) { val oGlow = Color(0xFF4F9BE0); Text("Owner", color = oGlow, fontSize = 10.sp) } else if (p.id == me) { val mGlow = if (Prefs.currentTheme.isDark) Color(0xFFFF4D8D) else Color(0xFFCC2266); Text("You", color = mGlow, fontSize = 10.sp) }
                }
              }
            }
          }
          // The chat with id "general" offers no leave item.
          if (chan.id != "general")
            SheetItem(Icons.Filled.Logout, if (chan.group) "Leave the group" else "Leave the channel",
              Color(0xFFB42318)) {
            scope.launch {
              // save any pending name/about edit before leaving (owner editing then leaving)
              try {
                // Only the owner's pending edits are saved. A failed save is ignored so that
                // leaving still goes ahead.
                if (me == chan.owner) Chans.update(chan.id, nameState.value.trim().ifEmpty { chan.name },
                  aboutState.value.trim().ifEmpty { chan.about }.ifEmpty { null })
              } catch (_: Throwable) {}
              try { Chans.leave(chan.id); Chans.refresh(ctx) } catch (e: Throwable) { toast(ctx, "Couldn't update membership") }
              // The sheet closes even when leaving failed. onLeft runs only for the owner or in a
              // group.
              onDismiss(); if (me == chan.owner || chan.group) onLeft()
            }
          }
          // Adds space below the last item so it clears the system navigation bar.
          Spacer(Modifier.navigationBarsPadding().height(12.dp))
          // "+ Add people": the people not in the chat yet; a pick saves them into the members.
          if (addingState.value) PeoplePicker((if (chan.group) "Add to " else "Who sees ") + Store.chatName(chan, dataState.value),
            { addingState.value = false }, dataState.value.people.keys.filter { it !in chan.members }) { id ->
            addingState.value = false
            // The picker closes before the add starts. An id with no matching person is ignored
            // without a message.
            dataState.value.people[id]?.let { scope.launch { chatSettingsAddMember(chan, it, ctx, nameState, aboutState) } }
          }
}
