/*
 * Four strings; as a data class, equal when all four match.
 */
package controly

data class Connected(val main: String, val small: String, val snapshot: String, val how: String)
