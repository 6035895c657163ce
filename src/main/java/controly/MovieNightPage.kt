/*
 * Runs movie-night rounds over a grid of candidate posters. With complete IPTV settings, it loads
 * the movie categories, then each category's films one by one, so a round can add them. Start and
 * New round pass everyone's saved titles and every loaded film to night.start and clear the
 * winner. Pick the winner lets night.winner choose among the candidates allowed at model.maxAge,
 * and a Play button appears beside the result. Each grid cell comes from MovieNightItemContent,
 * which is handed the same winner state.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Movie night: a round of films drawn from everyone's favourites and the provider's films; each
 * choice of a poster is a vote, and the most-voted film this person may watch is picked (a long
 * press picks one at once), then plays.
 */
@Composable
fun MovieNightPage(model: AppModel) {
    val night = model.movieNight
    val library = model.library
    val winner = remember { mutableStateOf<Favourite?>(null) }
    // The provider's films are the extras a round draws from.
    LaunchedEffect(model.store.iptv) {
        if (!model.store.iptv.isComplete) return@LaunchedEffect
        library.loadCategories(IptvKind.Movies)
        library.categories[IptvKind.Movies].orEmpty().forEach { library.loadItems(IptvKind.Movies, it.id) }
    }
    val films = night.candidates
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton(if (films.isEmpty()) "Start movie night" else "New round") {
                // Takes every loaded list whose key starts with "Movies", flattened into one list
                // and turned into favourites of kind Movies.
                val extra = library.items.filterKeys { it.startsWith("Movies") }.values.flatten()
                    .map { Favourite(IptvKind.Movies, it.id, it.name, it.poster, it.extension) }
                night.start(model.store.everyonesSaved(), extra)
                winner.value = null
            }
            if (films.isNotEmpty()) {
                ActionButton("Pick the winner") {
                    // Candidates are rated as films, never as episodes. A null winner, from an
                    // empty or fully filtered list, leads to the notice.
                    winner.value = night.winner(films.filter { Ratings.allowed(it.name, false, model.maxAge) })
                    if (winner.value == null) model.notice = "There are no films to choose from."
                }
            }
        }
        winner.value?.let { film ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Tonight: ${film.name}", color = Skin.heading, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // A film saved with no extension plays as mp4.
                ActionButton("▶  Play") { model.watching = model.filmVideo(film.id, film.name, film.extension.ifEmpty { "mp4" }, film.logo) }
            }
        }
        if (films.isEmpty()) {
            Text("Star films or set up your TV server, then start a round: everyone votes by choosing a poster.", color = Skin.soft, fontSize = 17.sp)
        }
        val content = MovieNightItemContent(films, night, winner)
        // As many columns as fit, each at least 170 dp wide. Each film is keyed by its key and
        // takes one cell.
        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize()) {
            items(
                films.size,
                key = MovieNightItemKey(films) { _, film -> film.key },
                span = MovieNightItemSpan(films) { _, _, _ -> GridItemSpan(1) },
                contentType = MovieNightItemContentType(films),
            ) { index -> content.invoke(this, index) }
        }
    }
}
