package controly

/** What is known about a movie. */
data class IptvMovieInfo(
    val poster: String,
    val plot: String,
    val year: String,
    val rating: String,
    val duration: String,
    val genre: String,
    val director: String,
    val cast: String,
)
