package controly

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches calendar ICS links and returns today's events.
 *
 * A link that answered less than ten minutes ago isn't fetched again.
 */
object CalendarRepository {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Refuse anything larger than this. */
    private const val MAX_BYTES = 10 * 1024 * 1024

    /** Anything younger than this is answered from cache. */
    private const val KEEP_MS = 10 * 60 * 1000L

    private val cache = ConcurrentHashMap<String, Pair<Long, String>>()

    /**
     * Reads every link newline- or space-separated in [links] and merges the
     * days. Failures are per link, so a bad link never hides the good ones —
     * the error shows only when no events were found at all.
     */
    fun combined(links: String, force: Boolean = false): CalendarDay {
        // Splitting leading whitespace yields an empty first element, so blanks are dropped before
        // counting links.
        val ids = links.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (ids.isEmpty()) return CalendarDay(emptyList(), "No calendar is set up.")
        // Each link is fetched in turn. One that fails only contributes an error, never an
        // exception.
        val days = ids.map { today(it, force) }
        // False sorts before true, so all-day events come first, then timed ones by start.
        val byClock = compareBy<CalendarEvent>({ !it.allDay }, { it.start })
        val events = days.flatMap { it.events }
            .distinctBy { it.title + "|" + it.start }
            .sortedWith(byClock)
        val tomorrow = days.flatMap { it.tomorrow }
            .distinctBy { it.title + "|" + it.start }
            .sortedWith(byClock)
        return CalendarDay(
            events = events,
            error = if (events.isEmpty() && tomorrow.isEmpty()) days.firstNotNullOfOrNull { it.error } else null,
            tomorrow = tomorrow,
        )
    }

    /**
     * webcal:// is the same feed over https://. Other schemes are refused
     * before anything touches the network.
     */
    fun normalise(link: String): String? {
        val l = link.trim()
        val url = if (l.startsWith("webcal://", ignoreCase = true)) "https://" + l.substring(9) else l
        return url.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }
    }

    /** Failures come back as the day's error instead of being thrown. */
    fun today(link: String, force: Boolean = false): CalendarDay {
        val url = normalise(link) ?: return CalendarDay(emptyList(), "That is not a calendar link.")
        return try {
            val ics = fetch(url, force)
            val zone = ZoneId.systemDefault()
            CalendarDay(IcsParser.eventsOn(ics, LocalDate.now(), zone),
                        tomorrow = IcsParser.eventsOn(ics, LocalDate.now().plusDays(1), zone))
        } catch (e: Exception) {
            CalendarDay(emptyList(), "Couldn't read the calendar" + (e.message?.let { ": ${it.take(70)}" } ?: "."))
        }
    }

    private fun fetch(url: String, force: Boolean): String {
        val now = System.currentTimeMillis()
        // Keyed by the normalised URL. Only successful reads are stored, so a failing link is
        // fetched again on every call.
        cache[url]?.let { (at, text) ->
            if (!force && now - at < KEEP_MS) return text
        }
        val req = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 9) TVLauncher/0.1")
            .build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("the calendar server answered ${r.code}")
            val body = r.body ?: throw IllegalStateException("no data")
            val buf = ByteArrayOutputStream()
            val chunk = ByteArray(32 * 1024)
            val input = body.byteStream()
            while (true) {
                val n = input.read(chunk)
                if (n < 0) break
                buf.write(chunk, 0, n)
                // Checked after each chunk, so at most one 32 KiB chunk past the limit is read
                // before refusing.
                if (buf.size() > MAX_BYTES) throw IllegalStateException("the calendar is too large")
            }
            val text = buf.toString(Charsets.UTF_8.name())
            // A page that answers 200 but isn't iCalendar, such as a login page, is rejected and
            // never cached.
            if (!text.contains("BEGIN:VCALENDAR")) {
                throw IllegalStateException("that link is not a calendar")
            }
            cache[url] = now to text
            return text
        }
    }
}
