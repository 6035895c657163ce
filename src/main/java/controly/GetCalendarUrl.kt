package controly

// Function form of [Profile.calendarUrl], as the web settings and restore code call it.
fun getCalendarUrl(p: Profile): String = p.calendarUrl
