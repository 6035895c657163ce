package controly

import java.text.Normalizer
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.text.CharCategory

/**
 * Offline place search over a gzipped, tab-separated table bundled as a resource. Each line is
 * name, aliases, country code, region, latitude and longitude, the aliases being joined by commas.
 */
object Places {

    /**
     * Looks up [query], a place name optionally followed by comma-separated areas (region or
     * country), returning at most [limit] places, with a few from the [home] country kept in.
     * Returns null when the table can't be read.
     */
    fun search(
        query: String,
        limit: Int,
        home: String = Locale.getDefault().country,
    ): List<PlaceResult>? = runCatching {
        // A missing resource throws here, and runCatching turns that, like any read failure, into
        // null.
        javaClass.getResourceAsStream(FILE)!!
            .let { GZIPInputStream(it) }
            .reader(Charsets.UTF_8)
            .buffered()
            .useLines { find(it, query, limit, home) }
    }.getOrNull()

    fun find(
        lines: Sequence<String>,
        query: String,
        limit: Int,
        home: String,
    ): List<PlaceResult> {
        val words = query.split(',').map { fold(it) }
        val name = words.first()
        // This also keeps name[0] below from failing on an empty name.
        if (name.length < 2) return emptyList()
        val areas = words.drop(1).filter(String::isNotEmpty)
        val countries = HashMap<String, String>()

        // Country names by code, each looked up once per search.
        fun countryName(code: String): String = countries.getOrPut(code) {
            if (code == "XK") "Kosovo" else Locale("", code).getDisplayCountry(Locale.UK)
        }

        val exact = ArrayList<PlaceResult>()
        val exactHome = ArrayList<PlaceResult>()
        val loose = ArrayList<PlaceResult>()
        val looseHome = ArrayList<PlaceResult>()
        for (line in lines) {
            val first = line.indexOf('\t')
            val second = line.indexOf('\t', first + 1)
            if (first < 0 || second < 0) continue
            val written = line.substring(0, first)
            // Only names that could start with the wanted letter are worth folding.
            val folded = if (mightStart(written, name[0])) fold(written) else ""
            // A line matches outright by its name or by any one of its aliases.
            val multi = second > first + 1
            val writes = when {
                folded == name -> true
                multi -> line.substring(first + 1, second).split(',').any {
                    mightStart(it, name[0]) && fold(it) == name
                }
                else -> false
            }
            if (!writes && !folded.startsWith(name)) continue
            // The full split waits until the name test passes; lines short of six fields or with
            // bad coordinates are skipped.
            val parts = line.split('\t')
            if (parts.size < 6) continue
            val code = parts[2]
            val region = parts[3]
            val country = countryName(code)
            if (!areas.all { inArea(it, code, region, country) }) continue
            val lat = parts[4].toDoubleOrNull() ?: continue
            val lon = parts[5].toDoubleOrNull() ?: continue
            val place = PlaceResult(written, region, country, lat, lon)
            val whole = if (writes) exact else loose
            if (whole.size < limit) whole.add(place)
            val rest = if (writes) exactHome else looseHome
            if (code.equals(home, ignoreCase = true) && rest.size < HOME_PLACES) rest.add(place)
        }
        // Outright matches come ahead of those that only start alike; home-country matches
        // missing from that list take the place of its last entries.
        val answers = (exact + loose).take(limit)
        val leads = (if (exact.isNotEmpty()) exactHome else looseHome).take(limit)
        val fresh = leads.filter { it !in answers }
        return answers.take(limit - fresh.size) + fresh
    }

    /**
     * Whether the folded [area] names the place: its country code ("uk" and "usa" standing for
     * "gb" and "us"), or the start of its country or region name.
     */
    private fun inArea(area: String, code: String, region: String, country: String): Boolean {
        // Only the code test uses the mapped value; the country and region prefixes are tested
        // with the area as typed.
        val wanted = when (area) {
            "uk" -> "gb"
            "usa" -> "us"
            else -> area
        }
        return wanted == code.lowercase() ||
            fold(country).startsWith(area) ||
            fold(region).startsWith(area)
    }

    /**
     * This is a cheap test before folding. A non-ASCII or non-alphanumeric first character may
     * fold to anything, so only an ASCII letter or digit other than the wanted one rules a name
     * out.
     */
    private fun mightStart(name: String, letter: Char): Boolean {
        val first = name.firstOrNull() ?: return false
        return first > '\u007f' || !first.isLetterOrDigit() || first.lowercaseChar() == letter
    }

    /**
     * Lowercases [text], strips accents and apostrophes, joins the words with single spaces and
     * shortens "saint" to "st", so that names can be compared as typed.
     */
    fun fold(text: String): String {
        // NFD splits accented letters into base and mark, and the marks are dropped below, so
        // "Zürich" folds to "zurich".
        val mixed = if (text.any { it > '\u007f' }) Normalizer.normalize(text, Normalizer.Form.NFD) else text
        val out = StringBuilder(mixed.length)
        for (ch in mixed) {
            when {
                ch.isLetterOrDigit() -> when (val lower = ch.lowercaseChar()) {
                    'ł' -> out.append('l')
                    'đ' -> out.append('d')
                    'ø' -> out.append('o')
                    'æ' -> out.append("ae")
                    'œ' -> out.append("oe")
                    'ß' -> out.append("ss")
                    'ı' -> out.append('i')
                    else -> out.append(lower)
                }
                ch == '\'' || ch == '’' || ch == '‘' -> Unit
                ch.category == CharCategory.NON_SPACING_MARK -> Unit
                // Any other character becomes one space, never leading or doubled, so "St.-Louis"
                // folds to "st louis".
                out.isNotEmpty() && out.last() != ' ' -> out.append(' ')
            }
        }
        val folded = out.toString().trimEnd()
        // Only whole words change: "Saint-Étienne" becomes "st etienne", while "Saintes" stays as
        // it is.
        return if ("saint" in folded) folded.split(' ').joinToString(" ") {
            if (it == "saint") "st" else it
        } else folded
    }

    private const val FILE = "/places.dat"

    /** At most this many home-country matches are kept of each kind. */
    private const val HOME_PLACES = 3
}
