package co.raldevio.workspace

/** A resolver that always yields null, the grid's default. */
internal object GalleryItemsNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the grid fall back to its default position-based key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
