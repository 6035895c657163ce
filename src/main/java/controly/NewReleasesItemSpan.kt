/*
 * Adapts a span function that also takes the release into the scope-and-index form a lazy grid
 * asks for, looking the release up in items.
 */
package controly

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class NewReleasesItemSpan(
    private val items: List<Release>,
    private val span: (LazyGridItemSpanScope, Int, Release) -> GridItemSpan,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
