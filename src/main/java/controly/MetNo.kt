/*
 * Fetches MET Norway locationforecast JSON for a coordinate, keeps it per request URL and turns it
 * into a Weather summary. forecast builds the URL with address and checks the kept and failed maps
 * under the object's lock. It calls ask (request by default) only when no fresh answer is kept and
 * no failure pause is running, then parses whatever body is kept. parse wraps each timeseries
 * entry in an Hour, picks the current entry, sums today's rain and builds three day forecasts,
 * using emoji and describe for symbol codes. forget empties both maps.
 */
package controly

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import org.json.JSONObject

/**
 * Forecasts from MET Norway's locationforecast API, with answers kept
 * per address and failed addresses left alone for a while.
 */
object MetNo {

    private const val ADDRESS = "https://api.met.no/weatherapi/locationforecast/2.0/compact"

    /**
     * Shortest time an answer is kept before asking again, whatever
     * the `Expires` header says.
     */
    private const val MIN_KEPT = 30L * 60L * 1000L

    /** How long an address is left alone after a failed request. */
    private const val AFTER_FAILURE = 5L * 60L * 1000L

    /** Kept answers by address. */
    private val kept = HashMap<String, Kept>()

    /** Per address, the time before which it is not asked again; see [AFTER_FAILURE]. */
    private val failed = HashMap<String, Long>()

    fun address(latitude: Double, longitude: Double): String {
        // Locale.US keeps a dot as the decimal separator, and four decimals make nearby points
        // share one key: 59.91386 becomes 59.9139.
        val point = String.format(Locale.US, "?lat=%.4f&lon=%.4f", latitude, longitude)
        return ADDRESS + point
    }

    /**
     * Asks only when nothing fresh is kept and the address is not
     * waiting out a failure, then parses whatever body is kept.
     */
    @Synchronized
    fun forecast(
        place: String,
        latitude: Double,
        longitude: Double,
        agent: String,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        ask: (address: String, agent: String, since: String) -> Answer = ::request,
    ): Weather? {
        // The URL is the key in both kept and failed.
        val url = address(latitude, longitude)
        val known = kept[url]
        // An address that never failed reads as 0, so it is never waiting.
        val waiting = (failed[url] ?: 0L) > now
        if (!waiting && (known == null || now >= known.until)) {
            // A thrown exception becomes a null answer and lands in the failure branch. A first
            // request passes an empty since, so no If-Modified-Since header is sent.
            val answer = runCatching { ask(url, agent, known?.modified ?: "") }.getOrNull()
            // An Expires ten minutes ahead still gives now plus 30 minutes, and a missing Expires
            // (0) falls back to MIN_KEPT the same way.
            val until = max(answer?.expires ?: 0L, now + MIN_KEPT)
            // A 304 with nothing kept, a non-2xx status or a missing body all start the failure
            // pause, and any kept body is still served below.
            when {
                // Not modified: the kept body stays good for longer.
                answer?.status == 304 && known != null -> {
                    // Body and Last-Modified stay as they were, and only the expiry moves.
                    known.until = until
                    failed.remove(url)
                }
                answer != null && answer.body != null && answer.status in 200..299 -> {
                    kept[url] = Kept(answer.body, answer.modified, until)
                    failed.remove(url)
                }
                else -> failed[url] = now + AFTER_FAILURE
            }
        }

        // A stale kept body is still parsed after a failure, so null comes back only when nothing
        // was ever kept.
        val body = kept[url]?.body ?: return null
        // Malformed JSON gives null instead of throwing, and the same body is parsed again on each
        // call until it expires.
        return runCatching { parse(body, place, now, zone) }.getOrNull()
    }

    @Synchronized
    fun forget() {
        kept.clear()
        failed.clear()
    }

    /**
     * expires is epoch milliseconds or 0 when absent or unreadable, and modified is the raw
     * Last-Modified value or empty.
     */
    class Answer(val status: Int, val body: String?, val expires: Long, val modified: String)

    private fun request(address: String, agent: String, since: String): Answer {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("User-Agent", agent)

        // Conditional request when a Last-Modified value is known.
        if (since.isNotEmpty()) connection.setRequestProperty("If-Modified-Since", since)
        /**
         * The connection is closed in finally even when reading throws, and the exception reaches
         * forecast's runCatching.
         */
        return try {
            val status = connection.responseCode
            // An Expires value that is not RFC 1123 gives 0 rather than failing the request.
            val expires = connection.getHeaderField("Expires")
                ?.let { runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull() }
                ?: 0L
            // Only a successful answer carries a body worth reading.
            val body = if (status in 200..299) connection.inputStream.bufferedReader(Charsets.UTF_8).readText() else null
            Answer(status, body, expires, connection.getHeaderField("Last-Modified") ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * at is the entry's time in epoch milliseconds. Each getter reads the JSON again on every
     * access, and a missing instant block throws.
     */
    private class Hour(
        val at: Long,
        val data: JSONObject,
    ) {
        private val instant: JSONObject get() = data.getJSONObject("instant").getJSONObject("details")

        val temperature: Double get() = instant.getDouble("air_temperature")
        /**
         * Humidity and wind default to 70 and 0 when absent, but a missing temperature throws.
         */
        val humidity: Double get() = instant.optDouble("relative_humidity", 70.0)
        val wind: Double get() = instant.optDouble("wind_speed", 0.0)

        /** The first non-empty symbol code among the given stretches, in order. */
        fun symbol(vararg windows: String): String {
            for (window in windows) {
                val symbol = data.optJSONObject(window)?.optJSONObject("summary")?.optString("symbol_code")?.takeIf { it.isNotEmpty() }
                if (symbol != null) return symbol
            }
            // An empty code maps to the fallback emoji and to "Unknown".
            return ""
        }
    }

    /**
     * Fields are mutable so a 304 can push until forward in place.
     */
    private class Kept(
        var body: String,
        var modified: String,
        var until: Long,
    )

    fun parse(
        text: String,
        place: String,
        now: Long,
        zone: ZoneId,
    ): Weather {
        val series = JSONObject(text).getJSONObject("properties").getJSONArray("timeseries")
        val hours =
            (0 until series.length()).map { index ->
                val hour = series.getJSONObject(index)
                Hour(Instant.parse(hour.getString("time")).toEpochMilli(), hour.getJSONObject("data"))
            }

        /**
         * This is the latest entry at or before now, or the first one if all lie ahead. An empty
         * series throws here, and forecast turns that into null.
         */
        val current = hours.lastOrNull { it.at <= now } ?: hours.first()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()

        val horizon = hours.filter { it.at >= current.at }
        val days = horizon.groupBy { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() }
        /**
         * When the current entry falls on another local date, today shrinks to that one entry.
         */
        val ahead = days[today] ?: listOf(current)

        // Today's rain, skipping entries whose stretch is already counted
        // by an earlier one- or six-hour block.
        var counted = 0L
        val rain =
            ahead.sumOf { hour ->
                if (hour.at < counted) return@sumOf 0.0
                val block = hour.data.optJSONObject("next_1_hours") ?: hour.data.optJSONObject("next_6_hours") ?: return@sumOf 0.0
                // An entry at 00:00 with only a six-hour block sets counted to 06:00, so entries
                // from 01:00 to 05:00 add no rain.
                counted = hour.at + (if (hour.data.optJSONObject("next_1_hours") != null) 1 else 6) * 3_600_000L
                block.optJSONObject("details")?.optDouble("precipitation_amount", 0.0) ?: 0.0
            }

        // The next three whole days.
        val coming =
            days
                .filterKeys { it > today }
                .toSortedMap()
                .entries
                .take(3)
                .map { (date, hours) ->
                    val noon = date.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
                    // Each group has at least one entry, so minBy always finds the one nearest
                    // local noon.
                    val midday = hours.minBy { abs(it.at - noon) }
                    DayForecast(
                        date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.UK),
                        emoji(midday.symbol("next_6_hours", "next_12_hours", "next_1_hours").replace("_night", "_day")),
                        Math.round(hours.maxOf { it.temperature }).toInt(),
                        Math.round(hours.minOf { it.temperature }).toInt(),
                    )
                }

        /**
         * The hourly symbol is tried first for the current conditions.
         */
        val symbol = current.symbol("next_1_hours", "next_6_hours", "next_12_hours")
        return Weather(
            place,
            Math.round(current.temperature).toInt(),
            describe(symbol),
            emoji(symbol),
            Math.round(feelsLike(current.temperature, current.humidity, current.wind)).toInt(),
            Math.round(ahead.maxOf { it.temperature }).toInt(),
            Math.round(ahead.minOf { it.temperature }).toInt(),
            rain,
            Math.round(current.wind * 2.236936).toInt(),
            coming,
        )
    }

    /**
     * Australian Apparent Temperature: dry bulb, humidity and wind,
     * with no radiation term.
     */
    fun feelsLike(
        celsius: Double,
        humidity: Double,
        wind: Double,
    ): Double {
        // Vapour pressure in hPa. At 20 °C and 50 % humidity it is about 11.66, so with no wind
        // the result is 20 + 3.85 − 4 ≈ 19.85.
        val vapour = humidity / 100.0 * 6.105 * exp(17.27 * celsius / (237.7 + celsius))
        return celsius + 0.33 * vapour - 0.70 * wind - 4.00
    }

    /** Maps a MET symbol code to an emoji. */
    fun emoji(symbol: String): String {
        val night = symbol.endsWith("_night")
        // base is the text before the first underscore, so "lightrainshowers_day" gives
        // "lightrainshowers". That matches the showers branch before the rain branch, so the order
        // of the checks decides the result.
        val base = symbol.substringBefore('_')
        return when {
            base.isEmpty() -> "\ud83c\udf21\ufe0f"
            "thunder" in base -> "\u26c8\ufe0f"
            "snow" in base || "sleet" in base -> "\u2744\ufe0f"
            "showers" in base -> "\ud83c\udf26\ufe0f"
            "rain" in base -> if (base.startsWith("light")) "\ud83c\udf26\ufe0f" else "\ud83c\udf27\ufe0f"
            base == "fog" -> "\ud83c\udf2b\ufe0f"
            base == "clearsky" -> if (night) "\ud83c\udf19" else "\u2600\ufe0f"
            base == "fair" -> if (night) "\ud83c\udf19" else "\ud83c\udf24\ufe0f"
            base == "partlycloudy" -> "\u26c5"
            base == "cloudy" -> "\u2601\ufe0f"
            else -> "\ud83c\udf21\ufe0f"
        }
    }

    /**
     * Sleet is checked before snow, so "lightsleet" gives "Sleet", and "heavysnowshowers" gives
     * "Snow showers".
     */
    fun describe(symbol: String): String {
        val base = symbol.substringBefore('_')
        return when {
            "thunder" in base -> "Thunderstorm"
            "sleet" in base -> "Sleet"
            "snow" in base -> if ("showers" in base) "Snow showers" else "Snow"
            "showers" in base -> "Showers"
            "rain" in base -> if (base.startsWith("light")) "Light rain" else if (base.startsWith("heavy")) "Heavy rain" else "Rain"
            base == "fog" -> "Fog"
            base == "clearsky" -> "Clear"
            base == "fair" -> "Mostly clear"
            base == "partlycloudy" -> "Partly cloudy"
            base == "cloudy" -> "Overcast"
            else -> "Unknown"
        }
    }
}
