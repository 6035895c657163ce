/*
 * Lets a per-folder span function serve as the grid's index-based span callback, passing the scope
 * through; an index outside items throws.
 */
package controly

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FolderListSpan(
    private val span: (LazyGridItemSpanScope, MediaFolder) -> GridItemSpan,
    private val items: List<MediaFolder>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
