package controly

internal class PlexPageItemsIndexedLambda3(private val items: List<PlexItem>) : (Int) -> Any? {
   override fun invoke(i: Int): Any? {
      // Always returns null; the get only throws when i is outside items.
      items.get(i);
      return null;
   }
}
