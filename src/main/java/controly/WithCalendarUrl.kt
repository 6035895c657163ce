package controly

// Function form of [Profile.withCalendarUrl], as the web settings and restore code call it.
fun withCalendarUrl(p: Profile, links: String): Profile = p.withCalendarUrl(links)
