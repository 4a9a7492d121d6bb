/*
 * Adds a person's id to the chat members and saves the settings with a system note announcing
 * them.
 */
package co.raldevio.workspace

import android.content.Context

suspend fun chatSettingsAddMember(chat: Chan,person: Person,context: Context,nameState: androidx.compose.runtime.MutableState<String>,aboutState: androidx.compose.runtime.MutableState<String>){
    val members = chat.members + person.id
    // The note uses the name only up to its first space.
    val sysText = person.name.substringBefore(' ') + " was added"
    saveChatSettings(chat, context, nameState, aboutState, members, sysText)
}
