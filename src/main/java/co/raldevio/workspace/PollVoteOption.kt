package co.raldevio.workspace

import android.content.Context

// Votes for a single option and toasts the returned message, if any.
internal suspend fun pollVoteOption(m: Msg, oid: String, ctx: Context) = Polls.vote(m.id, listOf(oid))?.let { toast(ctx, it) }
