/*
 * Builds the New screen as one adaptive grid. Two effects fill remembered state: one reads the
 * library again whenever model.store.iptv changes, and one reads ReleaseFeed a single time. Each
 * recomposition then lays out a heading and tiles for every non-empty list. Film and series hits
 * pass through ratedOnly before they are shown. The releases are drawn by index through helper
 * objects that supply keys, spans, content types and content.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * New: the films and shows the provider added last, newest first, that a profile may see, then
 * the shows "coming up" on the TV schedules; choosing one of those searches for it.
 */
@Composable
fun NewTitles(model: AppModel) {
    // Each list starts empty, so the grid draws nothing for a section until its effect has filled
    // it.
    var films by remember { mutableStateOf(emptyList<IptvHit>()) }
    var shows by remember { mutableStateOf(emptyList<IptvHit>()) }
    var coming by remember { mutableStateOf(emptyList<Release>()) }
    // Keyed on model.store.iptv: when that value changes, the effect restarts and both lists are
    // read again with a fresh filter.
    LaunchedEffect(model.store.iptv) {
        val hidden = NewReleasesHitsFilter(model)
        films = model.library.recentlyAdded(IptvKind.Movies, hidden)
        shows = model.library.recentlyAdded(IptvKind.Series, hidden)
    }
    // Keyed on Unit, so the schedule is fetched once while this screen stays in composition, not
    // on each recomposition.
    LaunchedEffect(Unit) { coming = ReleaseFeed.series() }
    // One list for the count and the tiles, so the grid never pairs a new count with old tiles.
    val releases = coming
    val release = NewReleasesItemContent(releases, model)
    // Each pair gives the grid a section's kind alongside its list; Movies comes first, so films
    // always sit above series.
    val lists = listOf(
        IptvKind.Movies to ratedOnly(model, IptvKind.Movies, films, { it.id }, { it.name }),
        IptvKind.Series to ratedOnly(model, IptvKind.Series, shows, { it.id }, { it.name }),
    )
    // Adaptive(170.dp) fits as many columns of at least 170dp as the width allows; for example,
    // 700dp gives four columns.
    LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize()) {
        lists.forEach { (kind, list) ->
            if (list.isNotEmpty()) {
                // maxLineSpan makes the heading fill the whole row, whatever the column count.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        if (kind == IptvKind.Movies) "New films" else "New series", color = Skin.heading, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                    )
                }
                // Keys join the kind's name and the id, so a film and a series that share an id
                // never clash in the one grid.
                items(list, key = { kind.name + ":" + it.id }) { TitleTile(model, kind, IptvItem(it.id, it.name, it.extension, it.image)) }
            }
        }
        // Skipped while the feed is empty, so no lone heading shows before any release arrives.
        if (releases.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "Coming up", color = Skin.heading, fontSize = 22.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                )
            }
            // Items are laid out by count and index; the key puts the index before the title, so
            // two releases with the same title still get distinct keys.
            items(
                releases.size,
                key = NewReleasesItemKey(releases) { i, it -> "release:$i:" + it.title },
                span = NewReleasesItemSpan(releases) { _, _, _ -> GridItemSpan(1) },
                contentType = NewReleasesItemContentType(releases),
            ) { index -> release.invoke(this, index) }
        }
    }
}
