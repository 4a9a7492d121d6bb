/*
 * Votes with the option ids picked at call time, showing any returned text as a toast.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun pollVotePicks(m: Msg, pick: MutableState<List<String>>, ctx: Context) = Polls.vote(m.id, pick.value)?.let { toast(ctx, it) }
