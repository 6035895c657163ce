package controly

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * Unparseable raw or a missing key both yield an empty string.
 */
val Profile.icloudUser: String
    get() = runCatching { JSONObject(raw).optString("iu") }.getOrDefault("")
val Profile.icloudPassword: String
    get() = runCatching { JSONObject(raw).optString("ip") }.getOrDefault("")

fun Profile.withICloud(user: String, password: String): Profile {
    // Malformed raw is replaced by an empty object, so its other keys are lost on save.
    val obj = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    // Credentials are trimmed and capped at 120 and 100 characters.
    obj.put("iu", user.trim().take(120))
        .put("ip", password.trim().take(100))
    return copy(raw = obj.toString())
}

val Profile.hasCalendar: Boolean
    get() = calendarUrl.isNotBlank() ||
        (icloudUser.isNotBlank() && icloudPassword.isNotBlank())

/** Kombinerar .ics-länkar + (ev.) iCloud. Felet faller samman till en rad. */
fun calendarFor(profile: Profile, force: Boolean = false): CalendarDay {
    val links = profile.calendarUrl
    val user = profile.icloudUser
    val pass = profile.icloudPassword
    // Both credentials are required; otherwise only the .ics links are used.
    if (user.isBlank() || pass.isBlank()) {
        return CalendarRepository.combined(links, force)
    }
    val base = if (links.isNotBlank()) CalendarRepository.combined(links, force)
    else CalendarDay(emptyList(), null)
    val events = base.events.toMutableList()
    val tomorrow = base.tomorrow.toMutableList()
    var error = base.error
    try {
        val tz = ZoneId.systemDefault()
        val today = LocalDate.now()
        for (ics in ICloudCalendar.today(user, pass, today, tz, force)) {
            events += IcsParser.eventsOn(ics, LocalDate.now(), tz)
            tomorrow += IcsParser.eventsOn(ics, LocalDate.now().plusDays(1), tz)
        }
    } catch (e: Exception) {
        // An iCloud failure keeps the link events and only records a message capped at 90
        // characters.
        error = "iCloud: ${e.message?.take(90) ?: e.javaClass.simpleName}"
    }
    // All-day events sort first, then by start time.
    val dedupe = compareBy<CalendarEvent> { !it.allDay }.thenBy { it.start }
    // An event with the same title and start from several sources is kept once.
    val uniq = events.distinctBy { it.title + "|" + it.start }.sortedWith(dedupe)
    val uniqTomorrow = tomorrow.distinctBy { it.title + "|" + it.start }.sortedWith(dedupe)
    // The error is shown only when neither today nor tomorrow has events.
    return CalendarDay(uniq, if (uniq.isEmpty() && uniqTomorrow.isEmpty()) error else null,
        uniqTomorrow)
}
