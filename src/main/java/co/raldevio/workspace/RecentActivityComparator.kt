package co.raldevio.workspace

// Ties on the base order go to the most recent activity first (last message time, else creation time).
class RecentActivityComparator(
    private val base: Comparator<Any?>,
    private val last: Map<String, Msg>
) : Comparator<Any?> {
    override fun compare(
        o: Any?,
        o1: Any?
    ): Int {
        // Arguments are passed as (o, o1), so the base order stays ascending and only the
        // tie-break below is reversed.
        var compare = this.base.compare(o, o1)
        if (compare == 0) {
            val chanB = o1 as Chan
            val msgB = this.last[chanB.id]
            val atB: Comparable<*> = msgB?.at ?: chanB.raw.optString("createdAt")
            val chanA = o as Chan
            val msgA = this.last[chanA.id]
            val atA: Comparable<*> = msgA?.at ?: chanA.raw.optString("createdAt")
            // The o1 key comes first, so newer activity sorts earlier; casts throw if either item
            // is not a Chan.
            compare = compareValues(atB, atA)
        }
        return compare
    }
}
