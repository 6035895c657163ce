/*
 * Reports a null content type for every release index; out-of-range indexes throw.
 */
package controly

internal class NewReleasesItemContentType(
    private val items: List<Release>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { _: Release -> null }
}
