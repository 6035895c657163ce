package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MovieNightItemContent(
    private val items: List<Favourite>,
    private val night: MovieNight,
    private val winner: MutableState<Favourite?>,
) {
    @Composable fun invoke(scope: LazyGridItemScope, index: Int) {
        val film = items[index]
        // Caption shows the film's vote count, or 0 when night.votes has no entry. Choosing the
        // poster votes for it; a long press makes it the winner.
        PosterTile(
            name = film.name,
            logo = film.logo,
            kindLabel = "\uD83C\uDFAC",
            watched = false,
            favourite = false,
            playable = false,
            caption = "\uD83D\uDC4D ${night.votes[film.key] ?: 0}",
            progress = false,
            onLongClick = { winner.value = film },
            onClick = {
                night.vote(film.key)
            },
        )
    }
}
