package co.raldevio.workspace

/**
 * Content-type function that gives every tile the same type, null.
 */
object TileNullType : Function1<Tile, Any?> {
  override operator fun invoke(it: Tile): Any? = null
}
