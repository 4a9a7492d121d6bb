package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

private class ScreensLambda29(private val loading: MutableState<Boolean?>, private val context: Context, private val results: MutableState<List<Group?>>, private val query: String, private val filter: MutableState<String?>, private val expanded: MutableState<Boolean?>) : Function1<List<Group>, Unit> {
    /**
     * Receives a list of Group and forwards it last, after the captured states and query.
     */
    override fun invoke(p1: List<Group>) {
        screensLambda29(loading, context, results, query, filter, expanded, p1)
    }
}
