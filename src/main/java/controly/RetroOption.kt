package controly

/**
 * Plain holder with no checks; keys and choices may be empty.
 */
class RetroOption(
    val id: String,
    val title: String,
    val hint: String,
    val keys: List<String>,
    val choices: List<Pair<String, String>>
)
