/*
 * Holds an owner and observer so that disposing this effect result removes the observer from the
 * owner's lifecycle.
 */
package co.raldevio.workspace

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** A DisposableEffectResult that removes a lifecycle observer */
class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }

}
