/*
 * Maps an index to contentType of the Ev there, possibly null.
 */
package co.raldevio.workspace

internal class CalListTypeAt(private val contentType: (Ev) -> Any?, private val items: List<Ev>) :
    Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = this.contentType.invoke(this.items.get(i))
}
