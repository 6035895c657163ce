package controly

import org.json.JSONArray
import org.json.JSONObject

/**
 * Series recording: rules that record every showing of a title, booking those showings from the
 * guide, and the rows of the Recordings page (Movies/Series sections + filters).
 *
 * A series rule names a title (for example "Example Show") on a channel. The helpers here are pure.
 */
object Series {

    /** Filter chips for the Recordings page, in display order. (value, label) */
    val kinds = listOf(
        "all" to "All",
        "channel" to "Channels",
        "movie" to "Movies",
        "series" to "Series",
    )

    /** State chips. */
    val states = listOf(
        "all" to "Everything",
        "recorded" to "Recorded",
        "scheduled" to "Scheduled",
    )

    // Guide decoration to strip when comparing titles: "NEW: Example Show (r)" is Example Show too.
    private val marks = Regex("^(new|live|premiere)\\s*:\\s*|\\s*\\((new|r|repeat|live)\\)\\s*$",
        RegexOption.IGNORE_CASE)

    fun toJson(rules: List<SeriesRule>): String = JSONArray(rules.map {
        // These short keys must match the ones parse reads.
        JSONObject().put("id", it.id).put("c", it.channelId).put("n", it.channelName)
            .put("t", it.title).put("x", JSONArray(it.skipped))
    }).toString()

    /**
     * One bad entry, such as a missing "id", makes the whole list come back empty, not just that
     * entry.
     */
    fun parse(text: String): List<SeriesRule> = runCatching {
        val array = JSONArray(text)
        (0 until array.length()).map { index ->
            val o = array.getJSONObject(index)
            // Rules saved without "x" read back with no skips. A non-numeric entry reads as 0.
            val skipped = o.optJSONArray("x")
            SeriesRule(
                o.getString("id"), o.optString("c"), o.optString("n"), o.optString("t"),
                (0 until (skipped?.length() ?: 0)).map { i -> skipped!!.optLong(i) }
            )
        }
    }.getOrDefault(emptyList())

    /** The lowercase core of a title, for comparing shows (strip the NEW:/(r) guide noise). */
    fun plain(title: String): String = title.trim().replace(marks, "").trim().lowercase()

    /**
     * The programmes of [channelId]'s guide that should be booked for [rules], given what is
     * already [booked]. Showings starting no later than two minutes after [now], skipped showings
     * and exact bookings are left out; [now] is epoch seconds.
     */
    fun wanted(rules: List<SeriesRule>, booked: List<Scheduled>, channelId: String,
               programmes: List<IptvProgramme>, now: Long): List<Scheduled> {
        val out = mutableListOf<Scheduled>()
        for (p in programmes) {
            // Needs more than 120 s of lead. With now = 1000, a showing starting at 1120 is left
            // out and one at 1121 is kept.
            if (p.start <= now + 120) continue
            // The first matching rule wins, so the order of [rules] decides which rule owns a
            // showing.
            val rule = rules.firstOrNull { it.matches(channelId, p.title) } ?: continue
            if (p.start in rule.skipped) continue
            // Checks the bookings made in this pass too, so two guide entries starting together on
            // this channel book only one slot. Any booking at that start, manual or from another
            // rule, also blocks it.
            val exists = (booked + out).any { it.channelId == channelId && it.start == p.start }
            if (exists) continue
            // The id is the rule id plus the start, e.g. "r1-1700000000". Re-syncing the same
            // guide yields the same id.
            out += Scheduled("${rule.id}-${p.start}", channelId, rule.channelName, p.title,
                p.start, p.end, rule.id)
        }
        return out
    }

    /**
     * Apply the user cancelling one booked showing: a series slot becomes a per-date skip so the
     * next sync does not immediately re-book it, and no other showing of the series is touched.
     */
    fun skip(rules: List<SeriesRule>, item: Scheduled, now: Long): List<SeriesRule> =
        rules.map { r ->
            if (r.id != item.series) r else r.copy(
                // Drop skips older than a day so the list does not grow forever.
                skipped = (r.skipped.filter { it > now - 86400 } + item.start).distinct()
            )
        }

    // --- Recordings page ----------------------------------------------------------------------

    /** Episode-numbered or series-rule files are series; other .ts captures are channels, the rest movies. */
    fun kindOf(fileName: String, rules: List<SeriesRule>): String {
        val live = fileName.endsWith(".ts", ignoreCase = true)
        // The stamp is removed first, so a name ending " 2024-03-01 20-00 (2)" is tested on its
        // title part only.
        val base = fileName.substringBeforeLast('.').replace(stamp, "")
        if (episode.containsMatchIn(base)) return "series"
        // The title after " - " is compared with the series rule titles.
        val title = base.substringAfter(" - ")
        if (rules.any { plain(title) == plain(it.title) }) return "series"
        return if (live) "channel" else "movie"
    }

    // Timestamp to ignore when spotting episode numbers ("2024-03-01 20-00"), so the digits in a
    // date are never mistaken for "Season 1 Episode 20".
    private val stamp = Regex(""" \d{4}-\d{2}-\d{2} \d{2}-\d{2}( \(\d+\))?$""")
    // "S3E10" / "Season 3" / "Episode 2" -- the heuristic that makes a file a series episode.
    private val episode = Regex("(?i)\\bs\\d{1,2}\\s?e\\d{1,3}\\b|\\bseason \\d+|\\bepisode \\d+")

    fun day(epochMillis: Long, now: Long = System.currentTimeMillis()): String {
        // Each call builds its own formatters fixed to UK locale and London time, so labels do not
        // depend on the device zone.
        val fmt = { p: String -> java.text.SimpleDateFormat(p, java.util.Locale.UK)
            .also { it.timeZone = java.util.TimeZone.getTimeZone("Europe/London") } }
        val d = fmt("yyyyMMdd").format(java.util.Date(epochMillis))
        val today = fmt("yyyyMMdd").format(java.util.Date(now))
        // "Tomorrow" and "Yesterday" are the London days 24 hours either side of now.
        val tomorrow = fmt("yyyyMMdd").format(java.util.Date(now + 86400000))
        val yesterday = fmt("yyyyMMdd").format(java.util.Date(now - 86400000))
        return when (d) {
            today -> "Today"
            tomorrow -> "Tomorrow"
            yesterday -> "Yesterday"
            else -> fmt("EEEE d MMMM").format(java.util.Date(epochMillis))
        }
    }

    fun time(epochMillis: Long): String =
        java.text.SimpleDateFormat("HH:mm", java.util.Locale.UK).also {
            it.timeZone = java.util.TimeZone.getTimeZone("Europe/London") }
            .format(java.util.Date(epochMillis))

    /** Apply the two filter chips. Order: recording first (NOW), then scheduled soonest, then
     *  recorded and failed newest first, then series links by title. */
    fun show(rows: List<RecRow>, kind: String, state: String): List<RecRow> {
        val kept = rows.filter { r ->
            (kind == "all" || r.kind == kind) &&
            when (state) {
                "recorded" -> r.status == "recorded" || r.status == "recording" || r.status == "failed"
                "scheduled" -> r.status == "scheduled" || r.status == "recording" || r.status == "link"
                else -> true
            }
        }
        // Rows with any other status are dropped here, even under "all".
        val rec = kept.filter { it.status == "recording" }
        val sched = kept.filter { it.status == "scheduled" }.sortedBy { it.at }
        val done = kept.filter { it.status == "recorded" || it.status == "failed" }.sortedByDescending { it.at }
        val links = kept.filter { it.status == "link" }.sortedBy { it.title.lowercase() }
        return rec + sched + done + links
    }

    /** A section heading for a row, e.g. "SCHEDULED · TOMORROW". */
    fun heading(row: RecRow): String = when (row.status) {
        "recording" -> "ON NOW"
        "scheduled" -> "SCHEDULED  ·  ${day(row.at).uppercase()}"
        "link" -> "SERIES LINKS"
        else -> "RECORDED  ·  ${day(row.at).uppercase()}"
    }

    fun icon(row: RecRow): String = when (row.status) {
        "recording" -> "⏺"; "failed" -> "⚠️"
        "scheduled" -> if (row.series) "🔁" else "🗓"
        "link" -> "🔁"
        else -> if (row.kind == "movie") "🎬" else "📼"
    }

    /** Rows for the scheduled bookings, then one row per series rule. */
    fun toRows(booked: List<Scheduled>, rules: List<SeriesRule>): List<RecRow> {
        // Booking times are epoch seconds. Rows carry milliseconds, hence the * 1000.
        val sched = booked.map {
            RecRow(
                "s:${it.id}", if (it.series.isNotEmpty()) "series" else "channel", "scheduled",
                it.title, "${time(it.start * 1000)} to ${time(it.end * 1000)}  ·  ${it.channelName}",
                it.start * 1000, it.series.isNotEmpty()
            )
        }
        // Links carry 0 as their time. Their heading and sort order never read it.
        val links = rules.map {
            RecRow("r:${it.id}", "series", "link", it.title,
                "Every showing on ${it.channelName}", 0, true)
        }
        return sched + links
    }

    /**
     * Heading and icon are worked out here, so each row arrives ready to display.
     */
    fun json(rows: List<RecRow>): JSONArray = JSONArray(rows.map {
        JSONObject().put("id", it.id).put("kind", it.kind).put("status", it.status)
            .put("title", it.title).put("detail", it.detail).put("at", it.at)
            .put("series", it.series).put("heading", heading(it)).put("icon", icon(it))
    })
}
