/*
 * Lets a grid that asks for spans by index use a span function written per station, by looking the
 * station up in the list.
 */
package controly

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Velikost položky gridu. */
private class ItemSpan(
  private val span: (LazyGridItemSpanScope, RadioStation) -> GridItemSpan,
  private val items: List<RadioStation>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The scope is passed through unchanged.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
