package controly

import androidx.compose.runtime.MutableState

/**
 * Chooses a title on the Plex page. A film or an episode plays, keyed "plex:<ratingKey>" like the
 * watched and started marks, and an episode leads on to the episodes after it in [display]. A show
 * or a season opens: it goes on the [trail], and the page lists its children.
 */
fun openPlexItem(
    item: PlexItem,
    model: AppModel,
    client: PlexClient,
    display: List<PlexItem>,
    i: Int,
    trail: MutableState<List<PlexItem?>?>,
    message: MutableState<String?>,
) {
    message.value = null
    when (item.type) {
        "movie", "episode" -> {
            if (item.partKey.isEmpty()) {
                message.value = "Plex didn't say where to play this from."
                return
            }
            fun make(index: Int): Watching.Video {
                val one = display[index]
                return Watching.Video(
                    if (one.type == "episode") "${one.show}  S${one.seasonNumber} E${one.index}" else one.title,
                    client.streamUrl(one),
                    "plex:" + one.ratingKey,
                    if (one.type == "episode") "plex:" + one.show else "",
                    client.image(one.thumb),
                    // Only an episode goes on, to the next episode shown; null after the last.
                    if (one.type != "episode") null else {
                        { display.getOrNull(index + 1)?.takeIf { it.type == "episode" && it.partKey.isNotEmpty() }?.let { make(index + 1) } }
                    },
                )
            }
            model.watching = make(i)
        }
        else -> trail.value = trail.value.orEmpty() + item
    }
}
