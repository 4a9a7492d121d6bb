/*
 * Renders grid cell i by looking up its tile in items and giving it full width. The height is
 * 420dp when tiles holds at most two entries and 220dp otherwise. Clicking the cell pins that
 * tile.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TileGridItem(
  private val items: List<Tile>,
  private val activity: CallActivity,
  private val tiles: List<Tile>,
  private val pinned: MutableState<Int?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    i: Int,
  ) {
    val tile = items[i]
    // remember(tile) keeps the same PinTileAction until the tile changes.
    val tileMod =
      Modifier.fillMaxWidth()
        .height((if (tiles.size <= 2) 420 else 220).dp)
        .clickable(onClick = remember(tile) { PinTileAction(tile, pinned) }, enabled = true)
    activity.TileView(tile, tileMod)
  }
}
