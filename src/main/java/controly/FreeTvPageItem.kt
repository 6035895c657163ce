/*
 * Draws one channel cell of a lazy grid. It finds the programme on now when a guide exists and
 * remembers the click, star and info actions, then passes them with the favourite flag to
 * FreeTile.
 */
package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class FreeTvPageItem(
    private val items: List<Any?>,
    private val hasGuide: Boolean,
    private val page: FreeTvPageState,
    private val now: Long,
    private val favourites: Set<String>,
    private val point: (FreeChannel, IptvProgramme?) -> Unit,
    private val star: (FreeChannel) -> Unit,
    private val model: AppModel,
    private val shown: List<FreeChannel>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope, index: Int) {
        val channel = items[index] as FreeChannel
        val airing = if (hasGuide) page.onNow(channel.key, now) else null
        val on = channel.key in favourites
        // Each action is rebuilt only when its remember keys change, so recompositions reuse the
        // same instances.
        val open = remember(point, channel, airing) { PointAction(point, channel, airing) }
        val starred = remember(star, channel) { StarAction(star, channel) }
        val info = remember(model, shown, channel) { ModelAction(model, shown, channel) }
        FreeTile(channel, on, airing, open, starred, info)
    }
}
