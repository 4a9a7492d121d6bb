package co.raldevio.workspace

/**
 * Default lambda that returns null for any item it is given.
 */
internal val SharedTabItemsDefault5 = { _: Any? -> null }
