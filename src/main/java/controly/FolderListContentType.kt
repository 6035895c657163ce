/*
 * Turns a per-folder content-type function into an index-based callback by looking each index up
 * in items.
 */
package controly

private class FolderListContentType(
    private val contentType: (MediaFolder) -> Any?,
    private val items: List<MediaFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
