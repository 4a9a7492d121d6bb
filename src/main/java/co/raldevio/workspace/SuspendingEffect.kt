package co.raldevio.workspace

import kotlinx.coroutines.CoroutineScope

/** A step run inside an effect's coroutine scope. */
interface SuspendingEffect {
    suspend fun CoroutineScope.run()
}
