/*
 * Searches the library after a pause in typing. The text lives in model.live, and a keyed effect
 * waits 400 ms before storing the hits. The body then splits the hits into channel rows and title
 * tiles. hits stays null until a search has finished, which tells "not searched yet" apart from
 * "nothing found".
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Search: every word typed must be in the name; channels, films and shows a profile may see. */
@Composable
fun SearchTitles(model: AppModel) {
    val live = model.live
    var hits by remember { mutableStateOf<List<IptvHit>?>(null) }
    // Keyed on the text, so each change cancels the running effect, delay included. Only text left
    // untouched for 400 ms reaches the search.
    LaunchedEffect(live.search) {
        if (live.search.isBlank()) {
            // Going back to null hides the nothing-found line while the field is blank.
            hits = null
            return@LaunchedEffect
        }
        // Waits for a pause in the typing, so each letter doesn't start a search.
        delay(400)
        hits = model.library.search(live.search, model::hiddenFor)
    }
    val found = hits.orEmpty()
    val channels = found.filter { it.kind == IptvKind.Live }.map { IptvChannel(it.id, it.number, it.name, it.image) }
    // Every kind except Live goes through ratedOnly, one kind at a time, in the enum's order.
    val titles = IptvKind.entries.filter { it != IptvKind.Live }.flatMap { kind ->
        ratedOnly(model, kind, found.filter { it.kind == kind }, { it.id }, { it.name })
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The typed text is cut to 80 characters before it is stored.
        TextEntry(live.search, { live.search = it.take(80) }, "Channel, film or series", Modifier.fillMaxWidth())
        if (hits != null && channels.isEmpty() && titles.isEmpty()) {
            // A library error, when set, replaces the nothing-found text.
            Text(model.library.error ?: "Nothing found for \"${live.search}\".", color = Skin.soft, fontSize = 17.sp)
        }
        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize()) {
            items(channels, key = { "live:" + it.id }, span = { GridItemSpan(maxLineSpan) }) { ChannelRow(model, channels, it) }
            // Keys join kind and id, so a film and a series with the same id stay distinct in the
            // grid.
            items(titles, key = { it.kind.name + ":" + it.id }) {
                TitleTile(model, it.kind, IptvItem(it.id, it.name, it.extension, it.image))
            }
        }
    }
}
