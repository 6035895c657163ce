/*
 * Reads iCalendar text and returns the event occurrences that touch one calendar day, as
 * CalendarEvent values with absolute start and end milliseconds. The text is unfolded and split
 * into VEVENT property lists, and each date value is read into a When: a date, an optional clock
 * time and a zone. For a repeating event, a few candidate dates around the day are tested against
 * the parsed RRULE, and EXDATEs and edited occurrences are removed. Each surviving date is then
 * resolved to an Instance and kept only if it overlaps the day.
 */
package controly

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Minimal iCalendar reader: parses VEVENT blocks, expands the common
 * recurrences, and returns the events that fall on a given day.
 */
object IcsParser {

    /**
     * One content line: the name and parameter keys are uppercased, and the value is left
     * unescaped.
     */
    private class Prop(val name: String, val params: Map<String, String>, val value: String)

    /**
     * RRULE fields. A BYDAY pair holds the ordinal (0 when none is given) and the weekday, so
     * "-1FR" becomes (-1, FRIDAY).
     */
    private class Rule(
        val freq: String,
        val interval: Int,
        val count: Int?,
        val until: LocalDate?,
        val byDay: List<Pair<Int, DayOfWeek>>,
        val byMonthDay: List<Int>,
        val byMonth: List<Int>,
        val weekStart: DayOfWeek
    )

    /** A parsed date/time, either date-only (all-day) or a clock time in a zone. */
    private class When(val date: LocalDate, val time: LocalTime?, val zone: ZoneId)

    /**
     * Every event (occurrence) that overlaps [day], with start/end already
     * resolved into one absolute range.
     */
    fun eventsOn(text: String, day: LocalDate, zone: ZoneId): List<CalendarEvent> {
        val components = components(text)

        // Occurrences replaced by an edited instance: a separate VEVENT with a
        // RECURRENCE-ID, keyed here by UID and date.
        val replaced = components.mapNotNull { props ->
            val recurrenceId = props.firstOrNull { it.name == "RECURRENCE-ID" } ?: return@mapNotNull null
            val uid = props.firstOrNull { it.name == "UID" }?.value ?: return@mapNotNull null
            // A replaced occurrence is keyed by its RECURRENCE-ID date in its own zone, the zone
            // its series repeats in. The edited VEVENT then appears through its own DTSTART.
            parseWhen(recurrenceId, zone)?.let { uid to it.date }
        }.toSet()

        val result = mutableListOf<CalendarEvent>()
        for (props in components) {
            // Cancelled entries are dropped, including cancelled edited occurrences, whose dates
            // were already collected in replaced.
            if (props.firstOrNull { it.name == "STATUS" }?.value
                    .equals("CANCELLED", ignoreCase = true)
            ) continue
            val startProp = props.firstOrNull { it.name == "DTSTART" } ?: continue
            val start = parseWhen(startProp, zone) ?: continue

            // The title is unescaped and trimmed, and becomes "(No title)" when it is missing or
            // blank.
            val summary = props.firstOrNull { it.name == "SUMMARY" }?.value
                ?.let(::unescape)?.trim().orEmpty().ifEmpty { "(No title)" }
            val location = props.firstOrNull { it.name == "LOCATION" }?.value
                ?.let(::unescape)?.trim().orEmpty()
            val endProp = props.firstOrNull { it.name == "DTEND" }
            val end = endProp?.let { parseWhen(it, zone) }
            val durationValue = props.firstOrNull { it.name == "DURATION" }?.value

            // An RRULE that parseRule rejects leaves rule null, so the event is treated as a
            // single occurrence on its DTSTART date.
            val rule = props.firstOrNull { it.name == "RRULE" }?.let { parseRule(it.value) }
            val dates = if (rule == null) {
                listOf(start.date)
            } else {
                val uid = props.firstOrNull { it.name == "UID" }?.value.orEmpty()
                // EXDATE values borrow DTSTART's parameters and are converted into the start zone,
                // so their dates compare on the same calendar as the candidate dates.
                val exdates = props.filter { it.name == "EXDATE" }
                    .flatMap { it.value.split(",") }
                    .mapNotNull { parseWhen(Prop("EXDATE", dtstartParams(props), it), zone, start.zone)?.date }
                    .toSet()
                // Candidate start dates from at least three days before (further back when one
                // occurrence spans more days) to one day after the day, so occurrences that began
                // earlier can still cover it.
                val firstInstance = instance(start, end, durationValue, start.date, zone)
                // Example: a five-day all-day event gives spanDays 5, so candidates run from six
                // days before the day to one day after. The extra later day covers dates in the
                // event zone whose start already falls on the day in the device zone.
                val spanDays = ChronoUnit.DAYS.between(
                    start.date, Instant.ofEpochMilli(firstInstance.endMs).atZone(start.zone).toLocalDate()
                )
                (-maxOf(3L, spanDays + 1)..1L).map { day.plusDays(it) }
                    .filter { it !in exdates && (uid to it) !in replaced && occurs(rule, start.date, it) }
            }

            // A non-repeating event gives one date, and a repeating one gives up to several, so
            // one VEVENT can add more than one entry.
            for (date in dates) {
                val occurrence = instance(start, end, durationValue, date, zone)
                if (overlaps(occurrence, day, zone)) {
                    result += CalendarEvent(
                        summary,
                        occurrence.startMs,
                        occurrence.endMs,
                        start.time == null,
                        location
                    )
                }
            }
        }
        // All-day events first, then by start time.
        return result.sortedWith(compareBy({ !it.allDay }, { it.start }))
    }

    /**
     * Supplies DTSTART's parameters, such as TZID, to values that carry none of their own.
     */
    private fun dtstartParams(props: List<Prop>): Map<String, String> =
        props.firstOrNull { it.name == "DTSTART" }?.params ?: emptyMap()

    /**
     * One occurrence resolved to real instants. `startDate`/`endDateExclusive`
     * are carried alongside `startMs`/`endMs` so that overlap of all-day
     * occurrences can be decided in whole days.
     */
    private class Instance(
        val startMs: Long,
        val endMs: Long,
        val allDay: Boolean,
        val startDate: LocalDate,
        val endDateExclusive: LocalDate
    )

    /**
     * Resolves the occurrence that falls on date. The length comes from the first occurrence's
     * DTEND, or from DURATION, so every occurrence of a series has the same length.
     */
    private fun instance(
        start: When,
        end: When?,
        durationValue: String?,
        date: LocalDate,
        zone: ZoneId
    ): Instance {
        if (start.time == null) {
            val days = when {
                // Counts whole days. A DTEND on or before DTSTART still yields one day.
                end != null -> ChronoUnit.DAYS.between(start.date, end.date).coerceAtLeast(1)
                durationValue != null -> runCatching {
                    // Only the days field of the Period is used. An unparseable value falls back
                    // to one day.
                    Period.parse(durationValue.removePrefix("+")).days.toLong()
                }.getOrDefault(1L).coerceAtLeast(1)
                else -> 1L
            }
            // All-day boundaries are midnights in the device zone, so the day is the same wherever
            // the event was written.
            val startSystem = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val endSystem = date.plusDays(days).atStartOfDay(zone).toInstant().toEpochMilli()
            return Instance(startSystem, endSystem, true, date, date.plusDays(days))
        }
        // The series clock time is applied to the occurrence date in its own zone, so 09:00 stays
        // 09:00 there across DST changes.
        val startZdt = ZonedDateTime.of(date, start.time, start.zone)
        val duration = when {
            // The duration is measured between real instants, so a DTEND in a different zone is
            // accounted for.
            end != null && end.time != null -> Duration.between(
                ZonedDateTime.of(start.date, start.time, start.zone),
                ZonedDateTime.of(end.date, end.time, end.zone)
            )
            durationValue != null -> runCatching {
                Duration.parse(durationValue.removePrefix("+"))
            }.getOrDefault(Duration.ZERO)
            else -> Duration.ZERO
        }
        // A negative duration is clamped, so end is never before start. Both dates are the start
        // date, because only all-day overlap reads them.
        return Instance(
            startZdt.toInstant().toEpochMilli(),
            startZdt.toInstant().toEpochMilli() + duration.toMillis().coerceAtLeast(0),
            false,
            startZdt.toLocalDate(),
            startZdt.toLocalDate()
        )
    }

    private fun overlaps(i: Instance, day: LocalDate, zone: ZoneId): Boolean {
        if (i.allDay) {
            // Inclusive on the start date, exclusive on the end date.
            return !i.startDate.isAfter(day) && i.endDateExclusive.isAfter(day)
        }
        val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Half-open range [dayStart, dayEnd). A zero-length event also counts when it starts
        // inside the day, for example at exactly 00:00.
        return i.startMs < dayEnd && (i.endMs > dayStart || (i.endMs == i.startMs && i.startMs >= dayStart))
    }

    /** Unfolded, parsed VEVENTs (each a list of properties). */
    private fun components(text: String): List<List<Prop>> {
        // Unfolding: a line that begins with a space or tab continues the previous line, minus
        // that one leading character.
        val lines = mutableListOf<String>()
        text.lineSequence().forEach { raw ->
            val line = raw.trimEnd('\r')
            if ((line.startsWith(" ") || line.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.size - 1] = lines.last() + line.substring(1)
            } else lines.add(line)
        }
        val events = mutableListOf<List<Prop>>()
        var current: MutableList<Prop>? = null
        // Depth of components nested in the VEVENT, such as VALARM. Their lines are skipped so
        // that an alarm's properties do not overwrite the event's.
        var nested = 0
        for (line in lines) {
            when {
                line.equals("BEGIN:VEVENT", ignoreCase = true) -> {
                    current = mutableListOf(); nested = 0
                }
                line.equals("END:VEVENT", ignoreCase = true) -> {
                    current?.let(events::add); current = null
                }
                // These branches run only inside a VEVENT. Lines outside any VEVENT fall through
                // without effect.
                current != null && line.startsWith("BEGIN:", ignoreCase = true) -> nested++
                current != null && line.startsWith("END:", ignoreCase = true) -> if (nested > 0) nested--
                current != null && nested == 0 -> parseProp(line)?.let { current!!.add(it) }
            }
        }
        return events
    }

    /**
     * Splits at the first colon outside double quotes, so a quoted parameter value may contain
     * colons. For example, DTSTART;TZID="A:B":20240101T090000 gives TZID=A:B.
     */
    private fun parseProp(line: String): Prop? {
        var inQuotes = false
        var colon = -1
        for (i in line.indices) {
            val c = line[i]
            if (c == '"') inQuotes = !inQuotes
            else if (c == ':' && !inQuotes) { colon = i; break }
        }
        // A line with no colon, or one that starts with a colon, has no name and is dropped.
        if (colon <= 0) return null
        val parts = line.substring(0, colon).split(';')
        val params = parts.drop(1).mapNotNull { p ->
            val e = p.indexOf('=')
            // A parameter without '=' is discarded, and surrounding quotes are stripped from its
            // value.
            if (e > 0) p.substring(0, e).uppercase() to p.substring(e + 1).trim('"') else null
        }.toMap()
        return Prop(parts[0].uppercase(), params, line.substring(colon + 1))
    }

    /**
     * Turns \n or \N into a newline, and \, \; \\ into the escaped character. Other backslashes
     * are left as they are.
     */
    private fun unescape(text: String): String = Regex("\\\\([nN,;\\\\])")
        .replace(text) { m -> m.groupValues[1].let { if (it == "n" || it == "N") "\n" else it } }

    /**
     * A missing or unrecognised TZID falls back to the given zone.
     */
    private fun zoneFor(name: String?, fallback: ZoneId): ZoneId =
        name?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: fallback

    /**
     * Returns null on any parse error, which makes callers skip that property or value.
     */
    private fun parseWhen(prop: Prop, systemZone: ZoneId, into: ZoneId? = null): When? {
        return try {
            val value = prop.value.trim()
            // A bare eight-character value is taken as a date even without VALUE=DATE. Date-only
            // values get the device zone.
            val isDate = prop.params["VALUE"] == "DATE" || value.length == 8
            if (isDate) return When(LocalDate.parse(value.take(8), BASIC_DATE), null, systemZone)
            val isUtc = value.endsWith("Z")
            // Only the first 15 characters (yyyyMMddTHHmmss) are parsed, after a trailing Z is
            // removed.
            val dt = LocalDateTime.parse(value.removeSuffix("Z").take(15), BASIC_DATE_TIME)
            val zone = if (isUtc) ZoneOffset.UTC else zoneFor(prop.params["TZID"], systemZone)
            // A time stays in its own zone (floating times in the device zone), so a rule's
            // weekdays and clock time repeat there. Given [into], it is converted, which can change
            // the date: 23:00Z seen from UTC+1 becomes 00:00 on the next day.
            val converted = dt.atZone(zone).withZoneSameInstant(into ?: zone).toLocalDateTime()
            When(converted.toLocalDate(), converted.toLocalTime(), into ?: zone)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when FREQ is missing or is not DAILY, WEEKLY, MONTHLY or YEARLY. INTERVAL is
     * kept at 1 or more, and UNTIL keeps only its date part.
     */
    private fun parseRule(text: String): Rule? {
        val parts = text.split(';').mapNotNull { p ->
            val e = p.indexOf('=')
            if (e > 0) p.substring(0, e).uppercase() to p.substring(e + 1) else null
        }.toMap()
        val freq = parts["FREQ"]?.uppercase() ?: return null
        if (freq !in setOf("DAILY", "WEEKLY", "MONTHLY", "YEARLY")) return null
        // Tokens that do not match are dropped silently, so "BYDAY=MO,XX" keeps only Monday.
        val byDay = parts["BYDAY"]?.split(',')?.mapNotNull { token ->
            Regex("([+-]?\\d+)?(MO|TU|WE|TH|FR|SA|SU)").matchEntire(token.trim().uppercase())
                ?.let { (it.groupValues[1].toIntOrNull() ?: 0) to DAYS.getValue(it.groupValues[2]) }
        } ?: emptyList()
        return Rule(
            freq = freq,
            interval = parts["INTERVAL"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            count = parts["COUNT"]?.toIntOrNull(),
            until = parts["UNTIL"]?.take(8)?.let { runCatching { LocalDate.parse(it, BASIC_DATE) }.getOrNull() },
            byDay = byDay,
            byMonthDay = parts["BYMONTHDAY"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList(),
            byMonth = parts["BYMONTH"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList(),
            weekStart = parts["WKST"]?.uppercase()?.let(DAYS::get) ?: DayOfWeek.MONDAY
        )
    }

    /**
     * A date qualifies when it is on or after first, not after UNTIL, and matches the pattern.
     * COUNT then needs a walk from first.
     */
    private fun occurs(rule: Rule, first: LocalDate, date: LocalDate): Boolean {
        if (date.isBefore(first)) return false
        rule.until?.let { if (date.isAfter(it)) return false }
        if (!matches(rule, first, date)) return false
        val limit = rule.count ?: return true
        var index = 0
        var d = first
        var steps = 0
        // Counts matching days up to date, with the walk capped at 40,000 days. Example: DAILY
        // with COUNT=3 from Jan 1 gives index 3 on Jan 3 (kept) and index 4 on Jan 4 (rejected).
        while (!d.isAfter(date) && steps < 40_000) {
            if (matches(rule, first, d)) index++
            if (index > limit) return false
            d = d.plusDays(1); steps++
        }
        return index <= limit
    }

    /**
     * Tests a single date against the frequency, interval and BY* filters, without enumerating the
     * series.
     */
    private fun matches(rule: Rule, first: LocalDate, d: LocalDate): Boolean = when (rule.freq) {
        "DAILY" -> (ChronoUnit.DAYS.between(first, d) % rule.interval == 0L) &&
            (rule.byDay.isEmpty() || rule.byDay.any { it.second == d.dayOfWeek })
        "WEEKLY" -> {
            // Weeks are counted between week starts aligned to WKST. Example: first Wed Jan 3,
            // 2024, INTERVAL=2, Monday start: Jan 17 lies in the week of Jan 15, two weeks later,
            // so it matches.
            val weeks = ChronoUnit.WEEKS.between(
                first.with(TemporalAdjusters.previousOrSame(rule.weekStart)),
                d.with(TemporalAdjusters.previousOrSame(rule.weekStart))
            )
            val targets = rule.byDay.map { it.second }.ifEmpty { listOf(first.dayOfWeek) }
            (weeks % rule.interval == 0L) && d.dayOfWeek in targets
        }
        "MONTHLY" -> {
            val months = (d.year - first.year) * 12L + (d.monthValue - first.monthValue)
            // A negative BYMONTHDAY counts back from the month's end. For -1 in a 31-day month, 31
            // + (-1) + 1 = 31. With no BY* rule the day of month must equal first's, so months
            // without that day are skipped.
            months % rule.interval == 0L && when {
                rule.byMonthDay.isNotEmpty() -> rule.byMonthDay.any { md ->
                    if (md > 0) md == d.dayOfMonth else (d.lengthOfMonth() + md + 1) == d.dayOfMonth
                }
                rule.byDay.isNotEmpty() -> rule.byDay.any { (n, dow) -> nthWeekday(d, n, dow) }
                else -> d.dayOfMonth == first.dayOfMonth
            }
        }
        "YEARLY" -> {
            val years = d.year - first.year
            // Only the first BYMONTH value is used, and BYMONTHDAY is matched only as positive day
            // numbers.
            years % rule.interval == 0 && d.monthValue == (rule.byMonth.firstOrNull() ?: first.monthValue) &&
                (if (rule.byMonthDay.isNotEmpty()) rule.byMonthDay.contains(d.dayOfMonth)
                else if (rule.byDay.isNotEmpty()) rule.byDay.any { (n, dow) -> nthWeekday(d, n, dow) }
                else d.dayOfMonth == first.dayOfMonth)
        }
        else -> false
    }

    /**
     * Ordinal 0 accepts any occurrence of the weekday in the month.
     */
    private fun nthWeekday(d: LocalDate, n: Int, dow: DayOfWeek): Boolean {
        if (d.dayOfWeek != dow) return false
        return when {
            n == 0 -> true
            // Counts forward or back by whole weeks. Day 15 gives 14/7+1 = 3, the third. Day 29 of
            // a 31-day month gives (31-29)/7+1 = 1, which matches -1, the last.
            n > 0 -> (d.dayOfMonth - 1) / 7 + 1 == n
            else -> (d.lengthOfMonth() - d.dayOfMonth) / 7 + 1 == -n
        }
    }

    /**
     * Basic-format patterns for the date and local date-time values that parseWhen and parseRule
     * read.
     */
    private val BASIC_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    private val BASIC_DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    /**
     * Maps iCalendar weekday codes to DayOfWeek for BYDAY and WKST.
     */
    private val DAYS = mapOf(
        "MO" to DayOfWeek.MONDAY, "TU" to DayOfWeek.TUESDAY, "WE" to DayOfWeek.WEDNESDAY,
        "TH" to DayOfWeek.THURSDAY, "FR" to DayOfWeek.FRIDAY,
        "SA" to DayOfWeek.SATURDAY, "SU" to DayOfWeek.SUNDAY
    )
}
