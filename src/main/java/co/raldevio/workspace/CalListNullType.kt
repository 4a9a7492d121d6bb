/*
 * Ignores its argument and always returns null; INSTANCE is shared.
 */
package co.raldevio.workspace

internal open class CalListNullType() : Function1<Any?, Nothing?> {
  public object INSTANCE : CalListNullType()

  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
