/*
 * Immutable device record, and as a plain class its instances compare by reference.
 */
package controly

class TapoDevice(
    val id: String,
    val name: String,
    val host: String
)
