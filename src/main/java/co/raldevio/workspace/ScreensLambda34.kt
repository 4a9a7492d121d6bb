package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * The cache is a snapshot map keyed by nullable String, so Compose observes its changes like the
 * other captured states.
 */
private class ScreensLambda34(private val scope: CoroutineScope, private val loading: MutableState<Boolean?>, private val context: Context, private val cache: SnapshotStateMap<String?, List<Group?>?>, private val query: String, private val counter: MutableIntState, private val error: MutableState<String?>) : Function2<List<Group>, String?, Unit> {
    override fun invoke(p1: List<Group>, p2: String?) {
        screensLambda34(scope, loading, context, cache, query, counter, error, p1, p2)
    }
}
