/*
 * Renders the edits one after another, reading the current hd flag, and returns one Uri-and-string
 * pair per edit, in order.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun renderEdits(edits: List<Edit>, ctx: Context, hd: MutableState<Boolean>): List<Pair<Uri, String>> =
    edits.map { co.raldevio.workspace.render(ctx, it, hd.value) }
