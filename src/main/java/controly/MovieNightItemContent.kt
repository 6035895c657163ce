package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MovieNightItemContent(
    private val items: List<Favourite>,
    private val night: MovieNight,
    private val winner: MutableState<Favourite?>,
) {
    @Composable fun invoke(scope: LazyGridItemScope, index: Int) {
        val film = items[index]
        // Caption shows the film's vote count, or 0 when night.votes has no entry. A click only
        // sets winner, while night.vote runs each time the poster reports loading.
        PosterTile(
            name = film.name,
            logo = film.logo,
            kindLabel = "\uD83C\uDFAC",
            watched = false,
            favourite = false,
            playable = false,
            caption = "\uD83D\uDC4D ${night.votes[film.key] ?: 0}",
            progress = false,
            onClick = { winner.value = film },
            onPosterLoaded = {
                night.vote(film.key)
            },
        )
    }
}
