/*
 * Wraps the suspend recent(ctx) lookup behind a loader holding the context.
 */
package co.raldevio.workspace

import android.content.Context

class RecentShotsLoader(private val ctx: Context) {
    suspend fun load(): List<GalleryShot> = recent(ctx)
}
