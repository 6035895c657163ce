/*
 * Maps a grid index to its station's key through the list.
 */
package controly

/** Klíč položky gridu. */
private class ItemKey(
  private val key: (RadioStation) -> Any,
  private val items: List<RadioStation>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any = key(items[index])
}
