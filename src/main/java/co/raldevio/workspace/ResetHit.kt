/*
 * Zeroes the shared hit counter, so Compose readers of it recompose.
 */
package co.raldevio.workspace

import androidx.compose.runtime.MutableIntState

internal suspend fun resetHit(hit: MutableIntState) {
  hit.intValue = 0
}
