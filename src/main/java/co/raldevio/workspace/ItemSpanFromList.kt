/*
 * Maps a grid index to a span by passing the same span scope and the tile at items[i] to the
 * per-tile span function.
 */
package co.raldevio.workspace

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanFromList(
  private val span: Function2<LazyGridItemSpanScope, Tile, GridItemSpan>,
  private val items: List<Tile>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override operator fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
    return span.invoke(scope, this.items[i])
  }
}
