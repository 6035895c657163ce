/*
 * Lets a per-File span function serve as the grid's index-based span callback, passing the scope
 * through unchanged; an index outside items throws.
 */
package controly

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import java.io.File

private class DriveListSpan(
    private val span: (LazyGridItemSpanScope, File) -> GridItemSpan,
    private val items: List<File>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
