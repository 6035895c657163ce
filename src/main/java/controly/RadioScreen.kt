/*
 * Shows the radio section: a heading path, a now-playing bar when the player has a station, then
 * the choice buttons or a search row, and below them a list of stations. Directory lists come from
 * searchStations on a coroutine. page.loadedFor stamps which request a list belongs to, so a late
 * answer to an older request is dropped, and "!" marks a directory that failed. Favourites come
 * from the store, not from the page.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/** The ways into the radio: favourites, a search by name, the country's most played, and genres. */
private val radioChoices = listOf(
    RadioChoice("favourites", "⭐", "Favourites"),
    RadioChoice("search", "🔎", "Search"),
    RadioChoice("top", "📻", "Most played here"),
    RadioChoice("tag:pop", "🎵", "Pop"),
    RadioChoice("tag:jazz", "🎷", "Jazz"),
    RadioChoice("tag:classical", "🎻", "Classical"),
    RadioChoice("tag:news", "📰", "News and talk"),
)

/**
 * The Radio section: the choices, then the stations of the one chosen (Back returns to the
 * choices); choosing a station plays it, its star keeps it among the favourites. What is playing
 * shows at the foot, with its volume and Stop.
 */
@Composable
fun RadioScreen(model: AppModel, player: Player?) {
    val page = model.radio
    // An unknown or unset page.choice gives null, which shows the choice buttons.
    val choice = radioChoices.firstOrNull { it.id == page.choice }
    val country = Locale.getDefault().country.ifEmpty { "GB" }
    val scope = rememberCoroutineScope()
    // Clearing stations to null shows "Looking for stations..." until the answer comes. The key
    // joins the id and the query, for example "search|jazz fm".
    val load: (String) -> Unit = { id ->
        page.stations = null
        val key = id + "|" + page.query
        page.loadedFor = key
        scope.launch {
            val found = searchStations(id, page, country)
            // Another load started meanwhile and left a newer key, so this answer is thrown away.
            if (page.loadedFor != key) return@launch
            // "!" marks a directory that didn't answer, as against a search that found nothing.
            if (found == null) page.loadedFor = "!"
            // A failure still sets an empty list; only loadedFor "!" tells it apart from a search
            // that found nothing.
            page.stations = found.orEmpty()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            listOfNotNull(Section.Radio.title, choice?.let { it.icon + " " + it.label }).joinToString("  ›  "),
            color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold,
        )
        if (player == null) Text("The radio plays through VLC, which isn't on this PC.", color = Skin.accent, fontSize = 17.sp)
        player?.station?.let { playing ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("▶  ${playing.name}  ${player.radioStatus}", color = Skin.ink, fontSize = 19.sp, modifier = Modifier.weight(1f))
                // Each step is 10, kept within 0 to 150. For example, 145 + 10 sets 150. The
                // notice reads the volume back after setting it.
                val volume = { step: Int ->
                    player.setRadioVolume((player.radioVolume + step).coerceIn(0, 150))
                    model.notice = "🔊  Radio volume ${player.radioVolume}%"
                }
                ActionButton("Quieter") { volume(-10) }
                ActionButton("Louder") { volume(10) }
                ActionButton("Stop") { player.stopRadio() }
            }
        }
        when {
            choice == null -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                radioChoices.forEach { c ->
                    ActionButton(c.icon + " " + c.label) {
                        // Stations start as an empty list and loadedFor as "", so no "No stations
                        // found" shows before anything was asked. Only the directory choices load
                        // at once.
                        page.choice = c.id
                        page.stations = emptyList()
                        page.loadedFor = ""
                        if (c.id != "favourites" && c.id != "search") load(c.id)
                    }
                }
            }
            choice.id == "search" -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The query is cut to 60 characters as it is typed.
                TextEntry(page.query, { page.query = it.take(60) }, "Station name", Modifier.weight(1f))
                ActionButton("Search") { if (page.query.isNotBlank()) load("search") }
            }
        }
        val stations = when (choice?.id) {
            // With no choice made, the favourites are listed under the choice buttons.
            null, "favourites" -> model.store.radioFavourites
            else -> page.stations
        }
        when {
            // The identity check keeps the failure message to directory lists, so the favourites
            // still show after a failed load.
            page.loadedFor == "!" && stations === page.stations -> Text("The radio directory isn't answering. Try again later.", color = Skin.soft, fontSize = 17.sp)
            stations == null -> Text("Looking for stations...", color = Skin.soft, fontSize = 17.sp)
            stations.isEmpty() && (choice?.id ?: "favourites") == "favourites" ->
                Text("No favourites yet: star a station to keep it here.", color = Skin.soft, fontSize = 17.sp)
            // An empty loadedFor means nothing has been asked yet, as on the search page before
            // its first press.
            stations.isEmpty() && page.loadedFor.isNotEmpty() -> Text("No stations found.", color = Skin.soft, fontSize = 17.sp)
            else -> {
                // The item builder is remade only when the list or the player changes.
                val item = remember(stations, player) { StationItem(stations, model, player) }
                LazyVerticalGrid(GridCells.Adaptive(330.dp), Modifier.fillMaxWidth()) {
                    // Grid items are keyed by station url.
                    items(stations.size, key = { stations[it].url }) { index -> with(item) { invoke(index) } }
                }
            }
        }
    }
}
