/*
 * Calls Polls.retract for the message id and shows any returned text as a toast.
 */
package co.raldevio.workspace

import android.content.Context

internal suspend fun pollRetract(m: Msg, ctx: Context) = Polls.retract(m.id)?.let { toast(ctx, it) }
