/*
 * Immutable record of a person; seen and rank default to empty strings.
 */
package co.raldevio.workspace

data class Person(val id:Int, val name:String, val title:String, val photo:String, val seen:String="", val rank:String="")
