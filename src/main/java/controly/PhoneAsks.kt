package controly

/**
 * The whitelist of things the phone remote may ask for. Each ask carries an action and, where
 * needed, a scrubbed text value and a kind; anything outside the allowed actions and limits is
 * dropped.
 */
internal object PhoneAsks {
    const val LOGOUT = "logout"
    const val PAGE = "page"
    const val SETTINGS = "settings"
    const val CHANNEL = "channel"
    const val SEARCH = "search"
    const val INPUT = "input"

    val pages = listOf("movies", "live", "series")
    private val searchKinds = listOf("", "movie", "series")

    /**
     * Validate an ask and shape it into a [PhoneAsk], or null to drop it. [value] is the page key
     * (for PAGE), the search query (for SEARCH), the channel name (for CHANNEL) or the text (for
     * INPUT). Control and invisible characters are replaced and whitespace collapsed first; each
     * branch below is one action's complete validation.
     */
    fun read(action: String, value: String, kind: String): PhoneAsk? {
        // Scrubbing runs before the length checks, so the limits count the cleaned text, and a
        // value that is only control characters trims to empty.
        val q = value.replace(Regex("[\\p{Cntrl}\\u200B-\\u200F\\u2028-\\u202E]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        return when (action) {
            // These two actions ignore value and kind.
            SETTINGS, LOGOUT -> PhoneAsk(action)
            PAGE -> if (q in pages) PhoneAsk(action, q) else null
            SEARCH -> if (q.length in 2..80 && kind in searchKinds) PhoneAsk(action, q, kind) else null
            CHANNEL -> if (q.length in 1..80) PhoneAsk(action, q) else null
            INPUT -> if (q.length in 1..200) PhoneAsk(action, q) else null
            else -> null
        }
    }

    // --- name-pick matching ---

    private val numbers = mapOf(
        "one" to "1", "two" to "2", "three" to "3", "four" to "4", "five" to "5",
        "six" to "6", "seven" to "7", "eight" to "8", "nine" to "9",
    )
    // Filler such as a quality or provider tag ("HD", "VIP", "4K") wrapped around the real name;
    // stripping it first gives the clean name to match against.
    private val noise = setOf(
        "hd", "fhd", "uhd", "sd", "4k", "hevc", "raw", "vip", "uk", "us", "channel", "tv",
    )

    private fun words(s: String): List<String> =
        s.lowercase().replace("+", " plus ").replace("&", " and ").replace("'", "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim().split(' ').filter { it.isNotEmpty() }.map { numbers[it] ?: it }

    /** The index in [names] ranking best for the [spoken] phrase, or null for no plausible
     *  match — exact words → exact after dropping noise → collapsed (words joined) → all wanted
     *  words present (fewest extra) — with a shorter name winning ties. */
    fun pickByName(spoken: String, names: List<String>): Int? {
        val said = words(spoken)
        // A phrase made only of noise words, such as "HD", keeps them rather than matching
        // nothing.
        val core = said.filter { it !in noise }.ifEmpty { said }
        if (core.isEmpty()) return null
        var best = -1
        var bestScore = 0
        names.forEachIndexed { i, name ->
            val have = words(name)
            val bare = have.filter { it !in noise }.ifEmpty { have }
            val rank = when {
                have == said -> 1000
                bare == core -> 900
                // This catches spacing differences: "sky sports" and "skysports" both collapse to
                // "skysports".
                bare.joinToString("") == core.joinToString("") -> 800
                // Each extra word costs 10. With 2 wanted words in a 4-word name the rank is 480;
                // at 50 or more extra words it drops to 0 or below and the name can never win.
                core.all { w -> w in bare } -> 500 - (bare.size - core.size) * 10
                else -> 0
            }
            if (rank == 0) return@forEachIndexed
            // The length penalty stays under 1000, so it only breaks ties within a rank: rank 900
            // with a 12-character name scores 899988.
            val score = rank * 1000 - minOf(name.length, 999)
            // Strict comparison means the earlier index keeps an equal score.
            if (score > bestScore) { best = i; bestScore = score }
        }
        return best.takeIf { it >= 0 }
    }
}
