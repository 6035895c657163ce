/*
 * Maps a grid index to the key computed for the MediaFolder at that index.
 */
package controly

internal class FolderListKey(
    private val key: (MediaFolder) -> Any,
    private val items: List<MediaFolder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
