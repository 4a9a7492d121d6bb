package co.raldevio.workspace

/** Default item content type: null for every item. */
private val DefaultItemContentType: (Any?) -> Any? = { null }
