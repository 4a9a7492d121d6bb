package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ScreensLambda31(private val scope: CoroutineScope, private val loading: MutableState<Boolean?>, private val context: Context, private val query: String, private val results: MutableState<List<Group?>>, private val error: MutableState<String?>) : Function4<List<Group>, String?, Boolean, Boolean, Unit> {
    /**
     * The list, optional String and two Booleans from the caller go last, after the captured
     * scope, states and query.
     */
    override fun invoke(p1: List<Group>, p2: String?, p3: Boolean, p4: Boolean) {
        screensLambda31(scope, loading, context, query, results, error, p1, p2, p3, p4)
    }
}
