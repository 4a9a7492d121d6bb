/*
 * Maps index i to the key of items[i], so i must be a valid index.
 */
package co.raldevio.workspace

class ItemKeyFromList(
  private val key: Function1<Tile, Any>,
  private val items: List<Tile>,
) : Function1<Int, Any> {
  override operator fun invoke(i: Int): Any {
    return key.invoke(this.items[i])
  }
}
