package controly

/**
 * A release to show: a title, a note, an image and its kind.
 */
class Release(
    val title: String,
    val note: String,
    val image: String,
    val kind: IptvKind
)
