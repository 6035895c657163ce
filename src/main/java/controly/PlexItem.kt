package controly

// One title from the server: a movie, a show, or an episode.
class PlexItem(
    val ratingKey: String, val title: String, val type: String, val thumb: String,
    val year: Int, val index: Int, val seasonNumber: Int, val show: String, val partKey: String
)
