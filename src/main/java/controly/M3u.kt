package controly

object M3u {
    private val attribute = Regex("""([A-Za-z-]+)="([^"]*)"""")

    // Bounds memory when a playlist lists a huge number of entries.
    private const val MAX_CHANNELS = 20_000
    // Upper bound on a playlist's size in bytes.
    const val MAX_BYTES = 8_000_000

    // Web pages, not live streams, that free playlists list as channels; matched with `contains`.
    private val notStreams = listOf("youtube.com/", "youtu.be/", "twitch.tv/", "dailymotion.com/video", "facebook.com/")

    // M3U playlists often mark adult content in the group or channel name. Used to hide it in
    // family mode.
    private val adult = Regex("(?i)\\b(xxx|adult|porn|erotic|18\\+)")

    // Nice short names for common M3U country prefixes.
    private val shortNames = mapOf("United Kingdom" to "UK", "United States" to "USA", "South Korea" to "Korea", "Czechia" to "Czech Republic")

    fun isForAdults(channel: FreeChannel): Boolean =
        adult.containsMatchIn(channel.group) || adult.containsMatchIn(channel.name)

    // Distinct groups: the one named `first` (or its short name) first, "Other" last, the rest alphabetical.
    fun groups(channels: List<FreeChannel>, first: String = ""): List<String> {
        // For "United Kingdom" this is ["united kingdom", "uk"]; false sorts before true in
        // compareBy.
        val prefer = listOfNotNull(first, shortNames[first]).map { it.lowercase() }
        return channels.map { it.group }.distinct().sortedWith(
            compareBy({ it.lowercase() !in prefer }, { it == "Other" }, { it.lowercase() })
        )
    }

    // A header value from a playlist can contain anything; keep it one printable line.
    private fun header(value: String): String =
        value.filter { it.code >= 0x20 }.trim().take(300)

    // The name is after the first comma that is outside any attribute - names like "Boing, more
    // Disney!" keep their comma.
    private fun nameOf(inf: String): String {
        var quoted = false
        for ((i, c) in inf.withIndex()) {
            // A quote toggles the state, so in `group-title="News, Local",BBC` the first comma is
            // skipped and the name is "BBC"; with no comma outside quotes the result is empty.
            if (c == '"') quoted = !quoted
            if (c == ',' && !quoted) return inf.substring(i + 1).trim()
        }
        return ""
    }

    fun parse(text: String, familyOnly: Boolean = false): List<FreeChannel> {
        val out = mutableListOf<FreeChannel>()
        val seen = HashSet<String>()
        var pending = false
        var name = ""
        var logo = ""
        var groupTitle = ""
        var userAgent = ""
        var referrer = ""
        var epgId = ""
        fun reset() { pending = false; name = ""; logo = ""; groupTitle = ""; userAgent = ""; referrer = ""; epgId = "" }
        for (raw in text.lineSequence()) {
            val line = raw.trim().removePrefix("\uFEFF")
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // Every #EXTINF starts a new entry; drop whatever an unfinished one left behind.
                    reset()
                    pending = true
                    val attrs = attribute.findAll(line).map { it.groupValues[1].lowercase() to it.groupValues[2] }.toMap()
                    name = nameOf(line).ifEmpty { attrs["tvg-name"].orEmpty() }
                    logo = attrs["tvg-logo"].orEmpty()
                    epgId = attrs["tvg-id"].orEmpty().trim().take(100)
                    groupTitle = attrs["group-title"].orEmpty()
                    userAgent = header(attrs["http-user-agent"] ?: attrs["user-agent"] ?: "")
                    referrer = header(attrs["http-referrer"] ?: attrs["referrer"] ?: "")
                }
                // These follow #EXTINF, so they override any header given as an attribute.
                line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val opt = line.substringAfter(':')
                    when (opt.substringBefore('=').lowercase()) {
                        "http-user-agent" -> userAgent = header(opt.substringAfter('='))
                        "http-referrer", "http-referer" -> referrer = header(opt.substringAfter('='))
                    }
                }
                // A group-title from #EXTINF wins; #EXTGRP only fills an empty group.
                line.startsWith("#EXTGRP:", ignoreCase = true) -> if (groupTitle.isEmpty()) groupTitle = line.substringAfter(':').trim()
                line.isEmpty() || line.startsWith("#") -> {}
                else -> {
                    // Only a URL that follows an #EXTINF counts; the seen check runs last, so a
                    // filtered-out URL does not block a later entry with the same address.
                    if (pending && isWebAddress(line) && notStreams.none { line.contains(it, ignoreCase = true) }
                        && !(familyOnly && (adult.containsMatchIn(groupTitle) || adult.containsMatchIn(name))) && seen.add(line))
                        // The group keeps only the part before ';', so "News;Sports" becomes
                        // "News"; an unnamed entry becomes "Channel N", with N one past the count
                        // so far.
                        out.add(FreeChannel(name.ifBlank { "Channel ${out.size + 1}" }.take(90), line, logo.takeIf { isWebAddress(it) }.orEmpty(), groupTitle.substringBefore(';').trim().take(60).ifEmpty { "Other" }, userAgent, referrer, epgId))
                    // Checked on every URL line, kept or not, so parsing stops once 20,000
                    // channels are collected.
                    if (out.size >= MAX_CHANNELS) break
                    reset()
                }
            }
        }
        return out
    }
}
