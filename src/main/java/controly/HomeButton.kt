package controly

/**
 * A button that calls a web address with the given method and body when you
 * tap it.
 */
data class HomeButton(
    val id: String,
    val name: String,
    val icon: String = "\uD83D\uDD18",
    val url: String,
    val method: String = "GET",
    val body: String = "",
)
