/*
 * Holds one active ding as read from Ring, with every field kept as a string.
 */
package controly

data class RingDing(
    val id: String,
    val deviceId: String,
    val kind: String,
)
