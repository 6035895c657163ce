package controly

/**
 * Reduces guide channel ids and names to forms that can be compared.
 */
object GuideNames {
    /** The two-letter country suffix of a guide id, or empty when it has none. */
    fun countryOf(id: String): String {
        // For example, "BBCOne.uk@SD" gives "bbcone.uk", which gives "uk".
        val code = id.substringBefore('@').trim().lowercase()
        return country.find(code)?.groupValues?.get(1).orEmpty()
    }

    /**
     * Lowercase letters, digits and '+' only, so names from different sources can be compared.
     */
    fun plain(text: String): String {
        var clean = text.lowercase().replace("&", "and")

        // Anything in round or square brackets is dropped.
        clean = brackets.replace(clean, "")

        // Letters and digits only, leaving out enclosed numbers such as "①".
        clean = buildString {
            for (c in clean) {
                // This range covers the enclosed digits, which isLetterOrDigit would otherwise
                // keep.
                if (c.isLetterOrDigit() && c !in '①'..'⓿' || c == '+') append(c)
            }
        }

        // Strips quality tags off the end, repeatedly, but never down to nothing.
        var done = clean
        // For example, "news4khd" gives "news4k" and then "news". A bare "hd" is left as it is.
        while (true) {
            val bare = done.replace(quality, "")
            if (bare == done || bare.isEmpty()) break
            done = bare
        }
        return done
    }

    /** A guide id, without its country suffix, reduced the same way. */
    fun plainId(id: String): String {
        val code = id.substringBefore('@').trim().lowercase()
        // For example, "BBC.uk@HD" gives "bbc".
        return plain(country.replace(code, ""))
    }

    private val brackets = Regex("""\([^)]*\)|\[[^\]]*\]""")

    private val quality = Regex("(uhd|fhd|hd|sd|4k)$")

    /**
     * The suffix must be a dot followed by exactly two letters at the very end.
     */
    private val country = Regex("""\.([a-z]{2})$""")
}
