package controly

/** Where the reports come from, as far as this controller cares. */
data class NewsSource(
    val code: String,
    val country: String,
    val outlet: String,
    /** The link fetched to read the headlines. */
    val feed: String,
)
