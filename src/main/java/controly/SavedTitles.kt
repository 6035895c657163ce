/*
 * Splits the saved list by kind into three sections of one lazy grid. Live entries become
 * full-width channel rows, while films and series pass through ratedOnly and then become tiles.
 * When all three lists come out empty, a single full-width message stands in for them. Each
 * heading spans the whole line, so the tiles under it start on a fresh row.
 */
package controly

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Favourites or Watch later: the saved channels to play and step through, then the saved films
 * and shows a profile may see. [empty] is said when nothing is saved.
 */
@Composable
fun SavedTitles(model: AppModel, saved: List<Favourite>, empty: String) {
    // Each live favourite becomes an IptvChannel with 0 as its second argument, and the whole
    // channels list goes to every ChannelRow along with its own row.
    val channels = saved.filter { it.kind == IptvKind.Live }.map { IptvChannel(it.id, 0, it.name, it.logo) }
    val films = ratedOnly(model, IptvKind.Movies, saved.filter { it.kind == IptvKind.Movies }, { it.id }, { it.name })
    val shows = ratedOnly(model, IptvKind.Series, saved.filter { it.kind == IptvKind.Series }, { it.id }, { it.name })
    LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize()) {
        // The test is on the lists after ratedOnly, not on saved, so the message follows what is
        // actually drawn.
        if (channels.isEmpty() && films.isEmpty() && shows.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { Text(empty, color = Skin.soft, fontSize = 18.sp) }
        }
        if (channels.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { Heading("Channels") }
            // The "live:" prefix keeps these keys apart, since lazy grid keys must be unique
            // across the whole grid.
            items(channels, key = { "live:" + it.id }, span = { GridItemSpan(maxLineSpan) }) { ChannelRow(model, channels, it, Modifier.padding(vertical = 3.dp)) }
        }
        listOf(IptvKind.Movies to films, IptvKind.Series to shows).forEach { (kind, list) ->
            if (list.isNotEmpty()) {
                // Films and series share one loop. Besides the kind passed to TitleTile, the
                // heading text is the only thing chosen by kind.
                item(span = { GridItemSpan(maxLineSpan) }) { Heading(if (kind == IptvKind.Movies) "Films" else "Series") }
                // Tiles keep the default one-cell span, so they fill the adaptive columns of at
                // least 170 dp.
                items(list, key = { it.key }) { TitleTile(model, kind, IptvItem(it.id, it.name, it.extension, it.logo)) }
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
}
