package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

private class ScreensLambda47(private val context: Context, private val loading: MutableState<Boolean?>, private val query: String, private val results: MutableState<List<Group?>?>, private val error: MutableState<String?>) : Function1<List<Group>?, Unit> {
    /**
     * The list argument may be null; it is forwarded as is, after the captured values.
     */
    override fun invoke(p1: List<Group>?) {
        screensLambda47(context, loading, query, results, error, p1)
    }
}
