package co.raldevio.workspace

/** Default per-item lambda: yields null for every item. */
private val DefaultItemKey: (Any?) -> Any? = { null }
