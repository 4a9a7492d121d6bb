package co.raldevio.workspace

import android.content.Context
import android.net.Uri

/** Shrinks pictures unless the full size was asked for; other files pass through unchanged. */
private suspend fun listWithPreviews(uris: List<Uri>, ctx: Context, full: Boolean): List<Pair<Uri, String?>> = uris.map { u -> if (isPicture(ctx, u) && !full) smaller(ctx, u) else u to null }
