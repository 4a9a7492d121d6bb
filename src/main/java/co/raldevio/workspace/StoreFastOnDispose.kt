package co.raldevio.workspace

import androidx.compose.runtime.DisposableEffectResult

// Turns Store's fast mode off when the effect leaves the composition.
class StoreFastOnDispose : DisposableEffectResult { override fun dispose() { Store.fast = false } }
