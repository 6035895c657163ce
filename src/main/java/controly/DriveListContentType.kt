/*
 * Turns a per-File content-type function into an index-based callback by looking each index up in
 * items.
 */
package controly

import java.io.File

private class DriveListContentType(
    private val contentType: (File) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
