package controly

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Countdown logic — birthdays from the family circle plus the family's
// own custom events (wedding anniversary, holidays…).
object Countdowns {

    // ---- Custom family-event blob (stored as JSON) ----------

    fun parse(text: String): List<FamilyEvent> = runCatching {
        // Any malformed entry, such as one missing "i", makes the whole result an empty list.
        val array = JSONArray(text)
        (0 until array.length()).map { index ->
            val o = array.getJSONObject(index)
            FamilyEvent(
                id = o.getString("i"),
                name = o.optString("n"),
                date = o.optString("d"),
                yearly = o.optBoolean("y"),
                icon = o.optString("c", "🎉"),
            )
        }
    }.getOrDefault(emptyList())

    // Drops events without a name or a valid ISO date, tidies name and icon,
    // and keeps at most 30.
    fun toJson(list: List<FamilyEvent>): String {
        // The cap of 30 applies after invalid events are filtered out.
        val clean = list
            .filter { it.name.isNotBlank() && runCatching { LocalDate.parse(it.date) }.isSuccess }
            .map { e -> e.copy(name = e.name.trim().take(40), icon = e.icon.trim().take(4).ifEmpty { "🎉" }) }
            .take(30)
        return JSONArray(
            clean.map { e ->
                JSONObject()
                    .put("i", e.id)
                    .put("n", e.name)
                    .put("d", e.date)
                    .put("y", e.yearly)
                    .put("c", e.icon)
            },
        ).toString()
    }

    // Accepts d/m/y (dots or slashes, as a UK date is written) or ISO; normalises
    // to ISO-8601. Null when unreadable.
    private val typed = DateTimeFormatter.ofPattern("d/M/uuuu", Locale.UK).withResolverStyle(ResolverStyle.STRICT)

    fun readDate(text: String): String? {
        val t = text.trim().replace('.', '/')
        // The d/m/y form is tried before ISO. STRICT rejects dates like 31/2/2024 instead of
        // clamping them.
        val date = runCatching { LocalDate.parse(t, typed) }.getOrNull()
            ?: runCatching { LocalDate.parse(t) }.getOrNull()
            ?: return null
        // Only plausible years are accepted.
        return date.takeIf { it.year in 1900..2200 }?.toString()
    }

    fun showDate(date: String): String =
        runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("d/M/uuuu", Locale.UK)) }.getOrDefault("")

    // ---- Counting down -------------------------------------------------------

    private fun nextOn(date: LocalDate, yearly: Boolean, today: LocalDate): LocalDate? =
        if (yearly) date.withYear(today.year).let { if (it.isBefore(today)) date.withYear(today.year + 1) else it }
        else date.takeIf { !it.isBefore(today) }

    // The next `limit` countdowns as (label, days away), soonest first — across
    // everyone's birthdays and the family's own events.
    fun upcoming(
        profiles: List<Profile>,
        events: List<FamilyEvent>,
        today: LocalDate = LocalDate.now(),
        limit: Int = 3,
    ): List<Pair<String, Long>> {
        val found = mutableListOf<Pair<String, Long>>()
        profiles.forEach { p ->
            val born = runCatching { LocalDate.parse(p.birthDate) }.getOrNull() ?: return@forEach
            // Skips a birthday still in the birth year, at age zero. A 29 February birth falls on
            // 28 February in non-leap years: born 29/2/2000, on 1/3/2025 it counts down to
            // 28/2/2026, turning 26.
            nextOn(born, yearly = true, today)?.takeIf { it.year > born.year }?.let { next ->
                found += "🎂 ${p.name} turns ${next.year - born.year}" to ChronoUnit.DAYS.between(today, next)
            }
        }
        events.forEach { e ->
            val date = runCatching { LocalDate.parse(e.date) }.getOrNull() ?: return@forEach
            nextOn(date, e.yearly, today)?.let { next ->
                found += "${e.icon} ${e.name}" to ChronoUnit.DAYS.between(today, next)
            }
        }
        // The sort is stable, so on equal days birthdays stay ahead of events, each in input
        // order.
        return found.sortedBy { it.second }.take(limit)
    }

    // ---- For the family page of the web remote ---------------------------------

    /** Today by the UTC calendar, so every device asking gets the same day. */
    fun todayUtc(): LocalDate = LocalDate.now(ZoneOffset.UTC)

    /** A stored date as ISO-8601, or "" when it can't be read. */
    fun isoDate(date: String): String = readDate(date).orEmpty()

    /** Days from today to the event's next date; a one-off event that has passed gives a negative count. */
    fun days(event: FamilyEvent, today: LocalDate): Long? {
        val date = runCatching { LocalDate.parse(event.date) }.getOrNull() ?: return null
        return ChronoUnit.DAYS.between(today, nextOn(date, event.yearly, today) ?: date)
    }

    /** Whole years since the birth date, or null when there is none. */
    fun ageNow(birthDate: String): Int? =
        runCatching { ChronoUnit.YEARS.between(LocalDate.parse(birthDate), todayUtc()).toInt() }.getOrNull()

    /** The next birthday on or after today as ISO-8601, with the same 29 February rule as [upcoming]. */
    fun nextBirthday(birthDate: String, today: LocalDate): String? {
        val born = runCatching { LocalDate.parse(birthDate) }.getOrNull() ?: return null
        return nextOn(born, yearly = true, today)?.toString()
    }

    fun inDays(days: Long): String = when (days) {
        // Values from upcoming are never negative, as past one-off events are dropped.
        0L -> "today!"; 1L -> "tomorrow"; else -> "in $days days"
    }
}
