/*
 * Maps a grid index to the key computed for the drive File at that index.
 */
package controly

import java.io.File

internal class DriveListKey(
    private val key: (File) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
