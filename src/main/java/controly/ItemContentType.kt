/*
 * Turns a per-station content-type function into a lookup by grid index over the station list.
 */
package controly

/** Typ obsahu položky gridu. */
private class ItemContentType(
  private val contentType: (RadioStation) -> Any?,
  private val items: List<RadioStation>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
