package controly

import java.util.Locale

/**
 *  The audio and subtitle languages on offer, their English names, and
 *  the player options a choice turns into.
 */
object PlayLanguages {

    /** The language codes to choose from; "" means no preference. */
    val choices = listOf("", "en", "fr", "de", "es", "it", "pl", "pt", "ro", "ur", "hi", "hu")

    private fun english(code: String): String {
        val name = Locale(code).getDisplayLanguage(Locale.UK)
        // Makes sure the name starts with a capital letter.
        return name.replaceFirstChar { it.uppercase() }
    }

    fun soundName(code: String): String =
        if (code.isEmpty()) "Automatic" else english(code)

    fun subtitleName(code: String): String =
        if (code.isEmpty()) "Off unless the film says" else english(code)

    /** ISO-639-1 ("fr") to every code a file might have used: the
     *  three-letter one from [Locale], the bibliographic one for French,
     *  German and Romanian ("fre", "ger", "rum"), and the code itself. */
    fun codes(code: String): List<String> {
        // No preference means no codes to match against.
        if (code.isEmpty()) return emptyList()
        val bibliographic = mapOf("fr" to "fre", "de" to "ger", "ro" to "rum")[code]
        // isO3Language throws when no three-letter code exists; the catch turns that into null so
        // the plain code is still offered.
        val terminological = try { Locale(code).isO3Language } catch (_: Throwable) { null }
        // The three-letter code comes first and repeats are dropped, so "fr" gives fra, fre, fr
        // and "en" gives eng, en.
        return listOfNotNull(terminological, bibliographic, code).distinct()
    }

    /** The input options to hand the player. A choice of "" leaves that
     *  kind of track alone; otherwise audio falls back to any track and
     *  subtitles to none. */
    fun options(sound: String, subtitles: String): List<String> {
        val out = mutableListOf<String>()
        if (sound.isNotEmpty())
            // For example, "fr" gives ":audio-language=fra,fre,fr,any".
            out += ":audio-language=${codes(sound).joinToString(",")},any"
        if (subtitles.isNotEmpty())
            out += ":sub-language=${codes(subtitles).joinToString(",")},none"
        return out
    }
}
