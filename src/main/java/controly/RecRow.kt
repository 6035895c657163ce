/*
 * Immutable row value; series defaults to false when a caller omits it.
 */
package controly

data class RecRow(val id: String, val kind: String, val status: String, val title: String, val detail: String, val at: Long, val series: Boolean = false)
