package controly

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Looks up radio stations at radio-browser.info, asking each server in turn until one
 * answers. Only stations whose address begins with http and that have a name are kept.
 */
object RadioBrowser {
    /** Tried in turn; any one working is enough. */
    private val hosts = listOf(
        "https://de1.api.radio-browser.info",
        "https://nl1.api.radio-browser.info",
        "https://at1.api.radio-browser.info",
    )

    /** One GET, or null when no server answered or one did but said otherwise. */
    private fun get(path: String): String? {
        for (host in hosts) {
            try {
                val connection = (URL(host + path).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6_000
                    readTimeout = 10_000
                    setRequestProperty("User-Agent", "ControlyTV/1.0")
                }
                val text = try {
                    // Continue still passes through the finally, so this connection is closed
                    // before the next host is tried.
                    if (connection.responseCode != 200) continue   // an error page, not an answer
                    connection.inputStream.readBytes().toString(Charsets.UTF_8)
                } finally {
                    connection.disconnect()
                }
                return text
            } catch (_: Exception) {
                // that host is down — the next may not be
            }
        }
        // Reached when every host threw or answered with a status other than 200.
        return null
    }

    /** The stations in a response, every address checked to begin with http. */
    fun parse(array: JSONArray): List<RadioStation> =
        (0 until array.length())
            .mapNotNull { array.optJSONObject(it) }
            .mapNotNull { json ->
                val url = json.optString("url_resolved").ifEmpty { json.optString("url") }
                // Trimmed so a name of only spaces counts as empty. Later, duplicate names,
                // ignoring case, keep the first seen, which in a search is the most clicked.
                val name = json.optString("name").trim()
                if (!url.startsWith("http") || name.isEmpty()) return@mapNotNull null  // only named stations with a web address
                RadioStation(
                    id = json.optString("stationuuid"),
                    name = name.take(60),
                    url = url,
                    icon = json.optString("favicon"),
                    country = json.optString("country"),
                )
            }
            .distinctBy { it.name.lowercase() }

    /**
     * URLEncoder writes a space as +, so "jazz fm" becomes "jazz%20fm"; a real + is already %2B
     * and stays.
     */
    private fun enc(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /**
     * The most clicked stations matching a name, tag and country code. Returns null when
     * no server answered or the answer couldn't be read, a different thing from a search
     * that simply found nothing.
     */
    fun search(name: String = "", tag: String = "", countryCode: String = "GB"): List<RadioStation>? =
        runCatching {
            // Highest click count first, at most 80; blank parts are left out so they don't narrow
            // the search.
            val weChose = buildString {
                append("/json/stations/search?limit=80&hidebroken=true&order=clickcount&reverse=true")
                if (name.isNotBlank()) append("&name=").append(enc(name.trim()))
                if (tag.isNotBlank()) append("&tag=").append(enc(tag))
                if (countryCode.isNotBlank()) append("&countrycode=").append(enc(countryCode))
            }
            get(weChose)?.let { parse(JSONArray(it)) }
        }.getOrNull()
}
