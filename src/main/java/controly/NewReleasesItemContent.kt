package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class NewReleasesItemContent(
    private val items: List<Release>,
    private val model: AppModel,
) {
    @Composable fun invoke(scope: LazyGridItemScope, index: Int) {
        val release = items[index]
        // Caption keeps at most the first 23 characters of note. A long press does nothing;
        // choosing the poster sets search to the title and switches to Search.
        PosterTile(
            name = release.title,
            logo = release.image,
            kindLabel = if (release.kind == IptvKind.Series) "\uD83C\uDF7F" else "\uD83C\uDFAC",
            watched = false,
            favourite = false,
            playable = false,
            caption = release.note.take(23),
            progress = false,
            onLongClick = {},
            onClick = {
                model.live.search = release.title
                model.live.choice = HubChoice.Search
            },
        )
    }
}
