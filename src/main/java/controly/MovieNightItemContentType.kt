/*
 * Reports a null content type for every release index; out-of-range indexes throw.
 */
package controly

internal class MovieNightItemContentType(
    private val items: List<Favourite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { _: Favourite -> null }
}
