/*
 * Holds the fixed community playlists and streaming apps, plus helpers that check addresses and
 * turn saved settings into sources. Each community list builds its address from a country code,
 * and only the iptv-org one uses it, through iptvOrgCountry. freeSources joins the enabled
 * built-in lists with the user's own lists.
 */
package controly

import java.net.URL
import java.util.Locale

const val FREE_TV_NOTICE =
    "These channel lists are made by volunteers on the internet. Controly TV doesn't run them, " +
    "host any channel or check who has the right to show it. Channels can stop working or be " +
    "blocked where you are. Only watch what you're allowed to."

const val TV_LICENCE_NOTE =
    "In the UK you need a TV Licence to watch or record live TV on any channel or service, including these."

const val MAX_GUIDES = 5

/**
 * Every address is a function of the country code, so callers pass one even when the list ignores
 * it.
 */
val communityLists: List<CommunityList> = listOf(
    CommunityList(
        id = "freetv",
        name = "Free-TV",
        about = "A smaller list. The project says it only includes channels that are officially free, with no paid or adult ones.",
        address = { "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8" }
    ),
    CommunityList(
        id = "iptvorg",
        name = "iptv-org (your country)",
        about = "A much bigger list of links sent in by the public. It leaves out adult channels, but makes no promise that every channel is a free one.",
        address = { country -> "https://iptv-org.github.io/iptv/countries/${iptvOrgCountry(country)}.m3u" }
    )
)

/** Known streaming apps, with their web pages and package names. */
val streamingServices: List<StreamingService> = listOf(
    StreamingService("pluto", "Pluto TV", "\uD83E\uDE90", true, "https://pluto.tv", listOf("tv.pluto.android")),
    StreamingService("netflix", "Netflix", "\uD83C\uDF7F", false, "https://www.netflix.com", listOf("com.netflix.ninja", "com.netflix.mediaclient")),
    StreamingService("prime", "Prime Video", "\uD83D\uDCE6", false, "https://www.primevideo.com", listOf("com.amazon.amazonvideo.livingroom", "com.amazon.avod.thirdpartyclient", "com.amazon.firebat")),
    StreamingService("disney", "Disney+", "\u2728", false, "https://www.disneyplus.com", listOf("com.disney.disneyplus")),
    StreamingService("tubi", "Tubi", "\uD83D\uDCFC", true, "https://tubitv.com", listOf("com.tubitv")),
    StreamingService("appletv", "Apple TV", "\uD83C\uDF4E", false, "https://tv.apple.com", listOf("com.apple.atve.androidtv.appletv", "com.apple.atve.amazon.appletv")),
    StreamingService("paramount", "Paramount+", "\u26F0\uFE0F", false, "https://www.paramountplus.com", listOf("com.cbs.ott", "com.cbs.app"))
)

/** The iptv-org file name for this country code; anything unusable falls back to the UK one. */
fun iptvOrgCountry(code: String): String {
    // Trimming and lowercasing first means " De " is treated as "de".
    val clean = code.trim().lowercase()
    // Anything that is not exactly two letters, such as "usa" or an empty string, becomes "gb".
    val folder = clean.takeIf { it.matches(Regex("[a-z]{2}")) } ?: "gb"
    // The GB code maps to the file name "uk", so "GB" and every rejected code both give "uk".
    return if (folder == "gb") "uk" else folder
}

/**
 * Any exception, such as a malformed-address error from the URL constructor, is turned into false
 * by getOrDefault.
 */
fun isWebAddress(text: String): Boolean = runCatching {
    val clean = text.trim()
    (clean.startsWith("http://", true) || clean.startsWith("https://", true))
        && clean.all { !it.isWhitespace() && it.code >= 0x20 }
        && !URL(clean).host.isNullOrBlank()
}.getOrDefault(false)

/**
 * Built-in lists come out in communityLists order, not config order, and unknown ids are dropped.
 * Own lists follow, and their ids get an "own-" prefix.
 */
fun freeSources(config: FreeTvConfig): List<FreeSource> =
    communityLists.filter { it.id in config.lists }.map { FreeSource(it.id, it.name) } +
        config.own.map { FreeSource("own-${it.id}", it.name) }

/**
 * The name is given in UK English, so "DE" gives "Germany".
 */
fun countryName(code: String): String =
    Locale("", code).getDisplayCountry(Locale.UK)
