/*
 * Removes the selected message. Any non-null string from Store.remove is shown as a toast, and
 * null shows nothing.
 */
package co.raldevio.workspace

import android.content.Context

class RemoveMessageTask(
    private val sel: Msg,
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        val s = Store.remove(sel)
        if (s != null) {
            toast(ctx, s)
        }
    }
}
