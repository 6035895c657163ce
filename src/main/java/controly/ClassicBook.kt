/*
 * An immutable record of one classic book's id, title, author and blurb.
 */
package controly

data class ClassicBook(val id: Int, val title: String, val author: String, val blurb: String)
