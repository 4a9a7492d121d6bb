/*
 * Pins a tile by writing its uid into the shared pinned state.
 */
package co.raldevio.workspace

import androidx.compose.runtime.MutableState

class PinTileAction(private val tile: Tile, private val pinned: MutableState<Int?>) :
  Function0<Unit> {
  override fun invoke() {
    pinned.value = tile.uid
  }
}
