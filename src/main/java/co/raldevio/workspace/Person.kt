/*
 * Immutable record of a person; seen and rank default to empty strings.
 */
package co.raldevio.workspace

data class Person(val id:Int, val name:String, val title:String, val photo:String, val seen:String="", val rank:String="") {
    /** The name shown for a person; a nameless one shows its id. */
    val displayName get() = name.ifBlank { "id $id" }
    /** Initials for a plain avatar, null when the name has none. */
    val avatar: String? get() = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { null }
    val role get() = title.ifBlank { rank.ifBlank { "member" } }
    val status get() = seenText(seen)
}
