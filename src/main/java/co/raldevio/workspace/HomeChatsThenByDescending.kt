package co.raldevio.workspace

// Ties on the base order go to the most recent activity first (last message time, else creation time).
class HomeChatsThenByDescending(
    private val thenByDescending: Comparator<Any?>,
    private val last: Map<String, Msg>
) : Comparator<Any?> {
    override fun compare(
        o: Any?,
        o1: Any?
    ): Int {
        // Arguments are passed as (o, o1), so the base order stays ascending and only the
        // tie-break below is reversed.
        var compare = this.thenByDescending.compare(o, o1)
        if (compare == 0) {
            val chan = o1 as Chan
            val msg = this.last[chan.id]
            val first: Comparable<*> = msg?.at ?: chan.raw.optString("createdAt")
            val chan2 = o as Chan
            val msg2 = this.last[chan2.id]
            val last: Comparable<*> = msg2?.at ?: chan2.raw.optString("createdAt")
            // The o1 key comes first, so newer activity sorts earlier; casts throw if either item
            // is not a Chan.
            compare = compareValues(first, last)
        }
        return compare
    }
}
