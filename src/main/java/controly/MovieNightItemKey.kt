/*
 * Keys a grid index by calling key with it and its film.
 */
package controly

internal class MovieNightItemKey(
    private val items: List<Favourite>,
    private val key: (Int, Favourite) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
