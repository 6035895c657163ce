/*
 * Value type whose defaults are empty strings, motion off and snapshot on.
 */
package controly

data class RingAccount(
    val token: String = "",
    val hardwareId: String = "",
    val motion: Boolean = false,
    val snapshot: Boolean = true
)
