package controly

/**
 * Plain holder with no checks; keys and choices may be empty.
 */
class RetroOption(
    val id: String,
    val title: String,
    val detail: String,
    val keys: List<String>,
    val choices: List<Pair<String, String>>
) {
    // The web remote's names for the title and the detail.
    val name get() = title
    val blurb get() = detail

    /** This option's stored choice in [prefs], blank when RetroArch's own setting is left. */
    fun read(prefs: Prefs): String = retroChoices(prefs.retroOptions)[id] ?: ""
}
