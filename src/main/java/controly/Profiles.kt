/*
 * Holds the profile choice lists and the helpers that load, save, secure and filter household
 * profiles. profilesFromJson reads compact JSON keys into Profile values and clamps them, then
 * runs normalizeProfiles. normalizeProfiles adds a default adult when no profile is admin and
 * leaves exactly one owner. applyProfile merges an edit and runs the same normalization.
 * profilesToJson writes each profile back over its raw blob, so keys these helpers do not manage,
 * such as calendar links and birth date, survive a round trip.
 */
package controly

import org.json.JSONArray
import org.json.JSONObject

val avatars = listOf("😀", "😎", "🧒", "👧", "👦", "👩", "👨", "👵",
    "👴", "🦸", "🐱", "🐶", "🦁", "🐼", "🦄", "🚀", "⚽", "🎮")

/**
 * Hues pair with avatarHueNames by index, so both lists must stay the same length.
 */
val avatarHues = listOf(210, 0, 30, 55, 120, 170, 280, 320)
val avatarHueNames = listOf("Blue", "Red", "Orange", "Yellow",
    "Green", "Teal", "Purple", "Pink")

/**
 * Pairs of stored key and display label; Profile.tabs holds only the first element of each pair.
 */
val profileTabs = listOf(
    "Apps" to "Apps",
    "LiveTv" to "Live TV",
    "Cameras" to "Cameras",
    "Radio" to "Radio",
    "Web" to "Web",
    "Ask" to "Ask AI",
    "Learn" to "Learn",
    "Stories" to "Stories",
    "Games" to "Games",
    "Files" to "Network",
)

// Adults see the other tabs plus Settings itself.
val adultTabs = profileTabs + ("Settings" to "Settings")

val settingsSections = listOf(
    "General" to "General",
    "Iptv" to "IPTV",
    "Ai" to "Ask AI",
    "System" to "System",
)

/**
 * 99 is the default, and ageLabel treats it as no limit; profilesFromJson resets any saved maxAge
 * not in this list to 99.
 */
val ageChoices = listOf(99, 0, 8, 12, 15)

val volumeLimits = listOf(100, 90, 80, 70, 60, 50, 40, 30, 25, 20, 15, 10)

val dailyLimits = listOf(0, 30, 45, 60, 90, 120, 180, 240)

fun currentMinutes(): Int {
    val now = java.util.Calendar.getInstance()
    return now.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
        now.get(java.util.Calendar.MINUTE)
}

/**
 * For example, 450 minutes gives "07:30".
 */
fun formatMinutes(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

fun ageLabel(age: Int) = when (age) {
    0 -> "U only"
    8 -> "PG and under"
    12 -> "12 and under"
    15 -> "15 and under"
    else -> "No limit"
}

// The next value in the list, wrapping around; the first if current is missing.
fun <T> cycle(list: List<T>, current: T): T {
    // indexOf returns -1 for a missing value, so the index becomes 0 and the first element is
    // picked; for the last element the index equals size and the modulo wraps it to 0.
    val index = (list.indexOf(current) + 1).coerceAtLeast(0)
    return list[index % list.size]
}

// The same as cycle(list, current), for callers that write it on the list.
@JvmName("cycleOn")
fun <T> List<T>.cycle(current: T): T = cycle(this, current)

fun newId() = java.util.UUID.randomUUID().toString()

fun defaultAdult() =
    Profile(
        id = newId(),
        name = "Adults",
        avatar = "👩",
        hue = 210,
        admin = true,
        owner = true,
        allApps = true,
    )

fun normalizeProfiles(list: List<Profile>): List<Profile> {
    if (list.isEmpty()) return list
    // A prepended default adult comes first, so it becomes owner whenever no saved admin is
    // already marked owner.
    val withAdult = if (list.none { it.admin }) listOf(defaultAdult()) + list else list
    // Exactly one adult manages the system: the saved owner, else the first.
    val ownerId = withAdult.firstOrNull { it.owner && it.admin }?.id
        ?: withAdult.first { it.admin }.id
    return withAdult.map {
        if (it.id == ownerId)
            // The owner is forced to admin with all apps, and its PIN hash is always cleared here.
            it.copy(admin = true, owner = true, pinHash = "", allApps = true)
        else it.copy(owner = false)
    }
}

// Save a profile and keep exactly one owner. Making someone the owner demotes
// the others, who keep every tab, all apps and every settings screen.
fun applyProfile(list: List<Profile>, saved: Profile): List<Profile> {
    // Replaces the entry with the same id, or appends the profile when its id is new.
    val merged = if (list.any { it.id == saved.id })
        list.map { if (it.id == saved.id) saved else it } else list + saved
    // If the saved profile is not admin, normalizeProfiles will not keep it as owner: the first
    // admin becomes owner instead, even though the others were already demoted.
    val demoted = if (saved.owner) merged.map {
        if (it.id != saved.id && it.owner) it.copy(
            owner = false,
            allApps = true,
            tabs = adultTabs.map { tab -> tab.first },
            settingsTabs = settingsSections.map { s -> s.first },
        ) else it
    } else merged
    return normalizeProfiles(demoted)
}

private fun sha(salt: String, pin: String): String {
    // Hashes "salt:pin" and returns 64 lowercase hex characters.
    val bytes = java.security.MessageDigest.getInstance("SHA-256")
        .digest("$salt:$pin".toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

fun makeProfilePin(pin: String): String {
    // Stored as "salt:hash", which profilePinMatches splits on the first colon.
    val salt = randomHex(12)
    return "$salt:${sha(salt, pin)}"
}

fun profilePinMatches(stored: String, pin: String): Boolean {
    // A value with no colon, including an empty pinHash, yields empty parts and so never matches.
    val salt = stored.substringBefore(':', "")
    val hash = stored.substringAfter(':', "")
    return salt.isNotEmpty() && hash.isNotEmpty() && sha(salt, pin) == hash
}

fun profilesToJson(list: List<Profile>): JSONArray = JSONArray(list.map {
    // Starting from the raw blob keeps keys not written below; an unparsable blob is replaced by
    // an empty object.
    val o = runCatching { JSONObject(it.raw) }.getOrElse { JSONObject() }
    o.put("id", it.id).put("n", it.name).put("a", it.avatar).put("h", it.hue)
        .put("ad", it.admin).put("t", JSONArray(it.tabs))
        .put("p", JSONArray(it.apps)).put("s", it.scheduleOn)
        .put("f", it.fromMinutes).put("e", it.toMinutes)
        .put("ow", it.owner).put("ph", it.pinHash).put("ap", it.askPin)
        .put("aa", it.allApps).put("st", JSONArray(it.settingsTabs))
        .put("hl", JSONArray(it.hiddenLive))
        .put("hm", JSONArray(it.hiddenMovies))
        .put("hs", JSONArray(it.hiddenSeries))
        .put("mv", it.maxVolume)
        .put("se", it.canSearch).put("li", it.canLights)
        .put("hw", JSONArray(it.homeLayout))
        .put("ht", JSONArray(it.hiddenTabs))
        .put("dm", it.dailyMinutes).put("sk", it.skin)
        .put("ma", it.maxAge)
})

private fun stringList(o: JSONObject, key: String): List<String> {
    val array = o.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { array.optString(it) }
}

fun profilesFromJson(array: JSONArray): List<Profile> {
    val items = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    // Entries with a missing or blank id are dropped.
    val loaded = items.mapNotNull { o ->
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // An adult saved without the "aa" key is treated as an older entry.
        val wasAdult = o.optBoolean("ad") && !o.has("aa")
        // The raw blob keeps every other key, minus "iu" and "ip".
        val kept = JSONObject(o.toString()).apply {
            remove("iu")
            remove("ip")
        }
        // Missing schedule times default to 420 and 1140, which is 07:00 to 19:00; volume is
        // clamped to 5..100 and daily minutes to 0..720.
        Profile(
            id = id,
            name = o.optString("n"),
            avatar = o.optString("a", "😀"),
            hue = o.optInt("h", 210),
            admin = o.optBoolean("ad"),
            // An older adult gets every tab, all apps and every settings screen.
            tabs = if (wasAdult) adultTabs.map { it.first }
            else stringList(o, "t"),
            apps = stringList(o, "p"),
            scheduleOn = o.optBoolean("s"),
            fromMinutes = o.optInt("f", 420),
            toMinutes = o.optInt("e", 1140),
            owner = o.optBoolean("ow"),
            pinHash = o.optString("ph"),
            askPin = o.optBoolean("ap", true),
            allApps = if (wasAdult) true else o.optBoolean("aa"),
            settingsTabs = if (wasAdult) settingsSections.map { it.first }
            else stringList(o, "st"),
            hiddenLive = stringList(o, "hl"),
            hiddenMovies = stringList(o, "hm"),
            hiddenSeries = stringList(o, "hs"),
            maxVolume = o.optInt("mv", 100).coerceIn(5, 100),
            canSearch = o.optBoolean("se", true),
            canLights = o.optBoolean("li", true),
            homeLayout = stringList(o, "hw"),
            hiddenTabs = stringList(o, "ht"),
            dailyMinutes = o.optInt("dm", 0).coerceIn(0, 720),
            skin = o.optString("sk"),
            maxAge = o.optInt("ma", 99).let { if (it in ageChoices) it else 99 },
            raw = kept.toString(),
        )
    }
    // An empty result stays empty, because normalizeProfiles adds a default adult only when the
    // list is non-empty.
    return normalizeProfiles(loaded)
}

/**
 * The default clock uses the Europe/London zone, while currentMinutes uses the device's default
 * zone.
 */
fun isBedtime(enabled: Boolean, start: Int, end: Int, now: java.util.Calendar =
    java.util.Calendar.getInstance(
        java.util.TimeZone.getTimeZone("Europe/London"))): Boolean {
    // Equal start and end mean bedtime never applies.
    if (!enabled || start == end) return false
    val minutes = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
    // The end minute is excluded. For start 1140 and end 420 the window crosses midnight: 22:00
    // (1320) and 06:59 (419) are inside, 12:00 (720) is not.
    return if (start < end) minutes in start until end else minutes >= start || minutes < end
}

/**
 * Without a profile, every tab is shown, Settings included.
 */
fun visibleTabs(profile: Profile?, bedtime: Boolean): Set<String> {
    val all = adultTabs.map { it.first }.toSet()
    if (profile == null) return all
    // The owner always keeps Settings, whatever tabs are hidden.
    if (profile.owner) return (all - profile.hiddenTabs.toSet()) + "Settings"
    // During bedtime, non-admins keep only Learn and Stories, and only if they already have them;
    // admins who are not owner ignore bedtime.
    if (bedtime && !profile.admin) return setOf("Learn", "Stories").intersect(profile.tabs.toSet())
    // hiddenTabs is applied only for the owner. Other profiles see their listed tabs, with
    // Settings only for admins, and unknown keys are ignored.
    return all.filter { it in profile.tabs && (it != "Settings" || profile.admin) }.toSet()
}

// A profile's calendar links, one per line, kept in the profile's raw blob.
val Profile.calendarUrl: String
    get() = runCatching { JSONObject(raw).optString("cu") }.getOrElse { "" }

fun Profile.withCalendarUrl(links: String): Profile {
    // put overwrites only "cu" and leaves the other raw keys as they are.
    val updated = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        .put("cu", links).toString()
    return copy(raw = updated)
}

// Keep only links CalendarRepository accepts, at most 5, one per line.
fun cleanCalendarLinks(text: String): String =
    text.split(Regex("[\\s,]+"))
        .filter { CalendarRepository.normalise(it) != null }
        .take(5)
        .joinToString("\n") { it.trim().take(1000) }

// A profile's birth date, kept in the profile's raw blob.
val Profile.birthDate: String
    get() = runCatching { JSONObject(raw).optString("bd") }.getOrElse { "" }

/**
 * Changes only "bd", keeping the rest of the raw blob so profilesToJson writes it back.
 */
fun Profile.withBirthDate(date: String): Profile {
    val updated = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        .put("bd", date).toString()
    return copy(raw = updated)
}
