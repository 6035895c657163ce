/*
 * Keys a grid index by calling key with it and its release.
 */
package controly

internal class NewReleasesItemKey(
    private val items: List<Release>,
    private val key: (Int, Release) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
