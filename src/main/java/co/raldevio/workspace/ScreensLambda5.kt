package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ScreensLambda5(private val scope: CoroutineScope, private val loading: MutableState<Boolean>, private val results: MutableState<List<User>?>, private val error: MutableState<String?>, private val query: String, private val context: Context) : Function0<Unit> {
    /**
     * Takes no arguments, so it fits a plain click callback; all input comes from captured values.
     */
    override fun invoke() {
        screensLambda5(scope, loading, results, error, query, context)
    }
}
