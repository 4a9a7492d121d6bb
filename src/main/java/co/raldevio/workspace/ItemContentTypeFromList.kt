/*
 * Turns a per-tile content-type function into an index-based one by reading items[i].
 */
package co.raldevio.workspace

class ItemContentTypeFromList(
  private val contentType: Function1<Tile, Any?>,
  private val items: List<Tile>,
) : Function1<Int, Any?> {
  override operator fun invoke(i: Int): Any? {
    return contentType.invoke(this.items[i])
  }
}
