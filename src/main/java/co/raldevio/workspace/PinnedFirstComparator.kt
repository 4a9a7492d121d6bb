package co.raldevio.workspace

/** Pinned conversations float to the top. Stable otherwise. */
class PinnedFirstComparator(private val pinned: List<String>) : Comparator<Chan> {
    /**
     * Two pinned or two unpinned chats compare equal, so a stable sort keeps their order.
     */
    override fun compare(a: Chan, b: Chan): Int {
        val pa = a.id in pinned
        val pb = b.id in pinned
        return if (pa == pb) 0 else if (pa) -1 else 1
    }
}
