package co.raldevio.workspace

import kotlin.collections.Grouping

// Groups messages by their thread.
class MsgThreadGrouping(private val source: Iterable<Msg>) : Grouping<Msg, Any?> {
    /**
     * Messages with equal thread values land in one group.
     */
    override fun keyOf(element: Msg): Any? = element.thread
    override fun sourceIterator(): Iterator<Msg> = source.iterator()
}
