package controly

import java.io.StringReader
import java.net.URI
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Apple's calendar. The only route in is CalDAV, a WebDAV dialect, and
// WebDAV is just HTTP with XML answers, so plain HTTP is all there is.
//
// After the password comes the account, then the address carrying the
// calendars, then the events themselves as the plain text they already are.
object ICloudCalendar {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()
    private val XML = "application/xml; charset=utf-8".toMediaType()

    // Answers are reused for five minutes per account and day, unless the
    // caller forces a fresh read.
    private const val CACHE_MS = 5 * 60 * 1000L
    private val cache = ConcurrentHashMap<String, Pair<Long, List<String>>>()

    // Where the lookup of the account starts.
    private const val ROOT = "https://caldav.icloud.com/"

    fun today(user: String, password: String, day: LocalDate, zone: ZoneId, force: Boolean): List<String> {
        // The key holds only user and day, so a second call within five minutes with another zone
        // or password gets the stored list back.
        val key = "$user|$day"
        val now = System.currentTimeMillis()
        val hit = cache[key]
        // A forced read skips the lookup but its result still replaces the stored entry.
        if (hit != null && !force && now - hit.first < CACHE_MS) return hit.second
        val auth = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        // Apple will not simply hand over the box of days: first it must be
        // named, then where the days live, and only then the days.
        val signpost = pathEnds(dav(auth, ROOT, "PROPFIND", "0",
            """<d:propfind xmlns:d="DAV:"><d:prop><d:current-user-principal/></d:prop></d:propfind>"""),
            "current-user-principal", "href") ?: error("Apple did not return the account")
        // The href may be a bare path; it is resolved against the address that was asked.
        val principal = resolve(ROOT, signpost)
        val homeMark = pathEnds(dav(auth, principal, "PROPFIND", "0",
            """<d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:prop><c:calendar-home-set/></d:prop></d:propfind>"""),
            "calendar-home-set", "href") ?: error("Apple did not return the calendars")
        val home = resolve(principal, homeMark)
        // The calendars under the home that hold events, as full addresses.
        val div = calendarsIn(dav(auth, home, "PROPFIND", "1",
            """<d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:prop><d:resourcetype/><d:displayname/><c:supported-calendar-component-set/></d:prop></d:propfind>"""))
            .map { resolve(home, it) }

        val collected = ArrayList<String>()
        val utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        val start = utc.format(day.atStartOfDay(zone).toInstant())
        // The window runs from local midnight of the day to local midnight two days later, both
        // written in UTC; with a zone at UTC+2 the start is 22:00 UTC of the previous day.
        val end = utc.format(day.plusDays(2).atStartOfDay(zone).toInstant())
        for (href in div) {
            // First try to have Apple expand the repeats; failing that, ask
            // without expansion, and skip the calendar if that fails too.
            val data = try {
                dav(auth, href, "REPORT", "1", query(start, end, expand = true))
            } catch (_: Exception) {
                runCatching { dav(auth, href, "REPORT", "1", query(start, end, expand = false)) }.getOrNull() ?: continue
            }
            texts(data).filter { it.first.lastOrNull() == "calendar-data" }.forEach { collected.add(it.second) }
        }
        cache[key] = Pair(now, collected)
        return collected
    }

    // ---- XML that arrives with its own namespaces on it ---------------

    private fun reader(xml: String): XMLStreamReader {
        val f = XMLInputFactory.newInstance()
        // A DOCTYPE in an answer is not processed and no outside entity is fetched.
        f.setProperty("javax.xml.stream.supportDTD", false)
        f.setProperty("javax.xml.stream.isSupportingExternalEntities", false)
        return f.createXMLStreamReader(StringReader(xml))
    }

    // Every leaf of the document with the local names on the road to it,
    // so the lookups below can say "inside a calendar-data" without
    // caring which prefix the server happened to wear today.
    internal fun texts(xml: String): List<Pair<List<String>, String>> {
        val r = reader(xml); val path = ArrayList<String>()
        val found = ArrayList<Pair<List<String>, String>>()
        val buf = StringBuilder()
        while (r.hasNext()) when (r.next()) {
            // The buffer is cleared on every opening tag, so only the text of the innermost
            // element is kept; text sitting before a child element is dropped.
            XMLStreamConstants.START_ELEMENT -> { path.add(r.localName); buf.setLength(0) }
            XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> buf.append(r.text)
            XMLStreamConstants.END_ELEMENT -> {
                val t = buf.toString().trim()
                // Whitespace-only leaves are skipped, and the path is copied because the live list
                // keeps changing.
                if (t.isNotEmpty()) found.add(Pair(path.toList(), t))
                buf.setLength(0); if (path.isNotEmpty()) path.removeAt(path.lastIndex)
            }
        }
        return found
    }

    // The hrefs of the responses that are calendars and support events.
    internal fun calendarsIn(xml: String): List<String> {
        val r = reader(xml); val out = ArrayList<String>(); val path = ArrayList<String>()
        var href: String? = null; var isCalendar = false; var hasEvents = false
        while (r.hasNext()) when (r.next()) {
            XMLStreamConstants.START_ELEMENT -> {
                val name = r.localName; val parent = path.lastOrNull(); path.add(name)
                when {
                    // Only the href directly under a response names the
                    // collection; nested hrefs are ignored
                    name == "response" -> { href = null; isCalendar = false; hasEvents = false }
                    // elementText reads up to and including the closing tag, so no END_ELEMENT
                    // arrives for this href; the path entry is popped here instead, or every later
                    // parent check would be off by one.
                    name == "href" && parent == "response" -> { href = r.elementText.trim(); path.removeAt(path.lastIndex) }
                    name == "calendar" && parent == "resourcetype" -> isCalendar = true
                    // Any comp named VEVENT inside the response counts, in any letter case.
                    name == "comp" && r.getAttributeValue(null, "name").equals("VEVENT", true) -> hasEvents = true
                }
            }
            XMLStreamConstants.END_ELEMENT -> {
                if (r.localName == "response" && isCalendar && hasEvents) href?.let { out.add(it) }
                if (path.isNotEmpty()) path.removeAt(path.lastIndex)
            }
        }
        return out
    }

    // ---- the four moves ------------------------------------------------

    private fun dav(auth: String, url: String, method: String, depth: String, body: String): String {
        // The address comes out of Apple's own mouth; only ever talk to
        // Apple.
        if (!url.startsWith("https://") || !(java.net.URI(url).host ?: "").endsWith(".icloud.com"))
            error("Apple pointed somewhere unexpected")
        // Depth 0 asks about the addressed resource alone; 1 also covers its direct children.
        val req = Request.Builder().url(url).method(method, body.toRequestBody(XML))
            .header("Authorization", auth).header("Depth", depth).build()
        http.newCall(req).execute().use {
            // 401 is checked before the general failure so a rejected sign-in gets its own
            // message.
            if (it.code == 401) error("Apple refused the sign-in. Use the Apple ID and an app-specific password")
            if (!it.isSuccessful && it.code != 207) error("Apple answered ${it.code}")
            return it.body?.string().orEmpty()
        }
    }

    private fun resolve(base: String, href: String) = java.net.URI(base).resolve(href).toString()

    private fun pathEnds(xml: String, vararg names: String): String? =
        texts(xml).firstOrNull { it.first.takeLast(names.size) == names.toList() }?.second

    /**
     * The time-range filter keeps events overlapping the window; expand asks for each repeat
     * within it as its own instance.
     */
    private fun query(start: String, end: String, expand: Boolean) =
        """<c:calendar-query xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"><d:prop><d:getetag/><c:calendar-data>${if (expand) """<c:expand start="$start" end="$end"/>""" else ""}</c:calendar-data></d:prop><c:filter><c:comp-filter name="VCALENDAR"><c:comp-filter name="VEVENT"><c:time-range start="$start" end="$end"/></c:comp-filter></c:comp-filter></c:filter></c:calendar-query>"""
}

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
