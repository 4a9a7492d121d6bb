/*
 * Maps a lazy-list index to the key of the Ev at that index.
 */
package co.raldevio.workspace

internal class CalListKeyAt(private val key: (Ev) -> Any, private val items: List<Ev>) : Function1<Int,
    Any> {
  override fun invoke(i: Int): Any = this.key.invoke(this.items.get(i))
}
