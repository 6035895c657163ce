package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One show: its seasons, the chosen season's episodes (ticked once watched, with the place left
 * where one was stopped), its information, star and watch-later mark. An episode plays on into
 * the next.
 */
@Composable
fun SeriesEpisodes(model: AppModel, series: IptvItem) {
    val library = model.library
    val store = model.store
    val live = model.live
    LaunchedEffect(series.id) { library.loadEpisodes(series.id) }
    val episodes = library.episodes[series.id].orEmpty()
    // Season 0 holds the extras, so it comes last.
    val seasons = episodes.map { it.season }.distinct().sortedWith(compareBy({ it == 0 }, { it }))
    val season = live.season?.takeIf { it in seasons } ?: seasons.firstOrNull()
    // The button goes under the episodes and waits for them, so the highlight comes into the
    // seasons and episodes first.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(series.name, color = Skin.heading, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (seasons.size > 1) {
            val chips = seasons.map { IptvCategory(it.toString(), if (it == 0) "Extras" else "Season $it") }
            CategoryChips(chips, chips.firstOrNull { it.id == season.toString() }) { live.season = it.id.toInt() }
        }
        if (episodes.isEmpty() && library.error == null) Text("Fetching the episodes...", color = Skin.soft, fontSize = 17.sp)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(episodes.filter { it.season == season }, key = { it.id }) { episode ->
                val key = "ep:" + episode.id
                val from = store.resumePosition(key)
                val mark = when {
                    key in store.watched -> "✓ Watched"
                    from > 0 -> "Stopped at " + timeText(from)
                    else -> null
                }
                SettingRow("E${episode.number}  ${episode.title}", mark, Modifier.fillMaxWidth()) {
                    model.watching = model.episodeVideo(series, episodes, episode)
                }
            }
        }
        if (episodes.isNotEmpty()) ActionButton("About this show") { showTitleInfo(model, IptvKind.Series, series) }
    }
}
