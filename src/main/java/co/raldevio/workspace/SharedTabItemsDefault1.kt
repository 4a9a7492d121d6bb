package co.raldevio.workspace

/**
 * Default key lambda that yields null for every item it receives.
 */
internal val SharedTabItemsDefault1 = { _: Any? -> null }
