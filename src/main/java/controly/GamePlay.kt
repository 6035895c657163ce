/*
 * One played game with its time; toRom drops the time.
 */
package controly

class GamePlay(
    val title: String,
    val systemId: String,
    val path: String,
    val raw: String,
    val at: Long,
) {
    fun toRom() = Rom(title, systemId, path, raw)
}
