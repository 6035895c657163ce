/*
 * Pairs an optional TapoState with an error text that defaults to null.
 */
package controly

internal class LightRow(
    val state: TapoState?,
    val error: String? = null,
)
