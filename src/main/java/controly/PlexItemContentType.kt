package controly

/**
 * Grid content-type lookup that reads the item at index i and returns null.
 */
internal class PlexItemContentType(private val items: List<PlexItem>) : (Int) -> Any? {
   override fun invoke(i: Int): Any? {
      items.get(i);
      return null;
   }
}
