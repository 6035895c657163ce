package controly

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A film or show on a shelf. Choosing a film opens its information, choosing a show opens its
 * episodes; a long press or the Menu key opens the information of either.
 */
@Composable
fun TitleTile(model: AppModel, kind: IptvKind, item: IptvItem) {
    val store = model.store
    val own = if (kind == IptvKind.Series) "series:" + item.id else "movie:" + item.id
    val info = { showTitleInfo(model, kind, item) }
    Box(Modifier.optionsOnHighlight(info)) {
        PosterTile(
            name = item.name,
            logo = item.poster,
            kindLabel = if (kind == IptvKind.Series) "\uD83C\uDF7F" else "\uD83C\uDFAC",
            favourite = store.isFavourite(Favourite(kind, item.id, item.name).key),
            watched = own in store.watched,
            progress = own in store.started,
            caption = null,
            playable = kind == IptvKind.Movies,
            onLongClick = info,
            onClick = {
                if (kind == IptvKind.Series) {
                    model.live.series = item
                    model.live.season = null
                } else info()
            },
        )
    }
}
