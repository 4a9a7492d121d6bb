/*
 * Five block kinds sealed here, so a `when` over `Block` can cover each without `else`.
 */
package co.raldevio.workspace

internal sealed class Block {
    class Head(val level: Int, val text: String) : Block()
    class Para(val text: String) : Block()
    class Items(val ordered: Boolean, val items: List<Pair<String?, String>>) : Block()
    class Quote(val text: String) : Block()
    class Code(val lang: String, val text: String) : Block()
}
