package controly

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads an XMLTV guide file, plain or gzipped.
 *
 * Outside entities and external DTDs are switched off, entity declarations in
 * the file and oversized files are refused, and parsing stops as soon as
 * either is seen.
 *
 * Only the title, times and a shortened description are kept, and only for
 * guide ids matched to one of the given channels. Guide ids are matched by
 * exact id, plain id and name; they are never fetched.
 */
object Xmltv {

    private const val MAX_UNPACKED = 250_000_000L
    private const val MAX_PROGRAMMES = 120_000
    private const val MAX_PER_CHANNEL = 150

    /**
     * Wraps the guide stream, refusing NUL bytes, any `<!ENTITY` declaration
     * anywhere in the file and more than [MAX_UNPACKED] bytes.
     */
    private class Guarded(input: InputStream) : FilterInputStream(input) {
        private var seen = 0L
        /** Bytes that could mean the file carries its own shorthand. */
        private val shorthand = "<!ENTITY".toByteArray(Charsets.UTF_8)
        private var matched = 0

        /** Steps the check over each byte read. */
        private fun check(value: Int) {
            // A UTF-16 or UTF-32 file has zero bytes between ASCII characters, which would hide
            // `<!ENTITY` from the byte scan below, so any NUL ends the read.
            if (value == 0) throw IOException("not a plain XML guide")
            val byte = value.toByte()
            // The match position carries over between reads, so a declaration split across two
            // buffers is still caught. Falling back to 1 on `<` is enough because `<` occurs only
            // at the start of the pattern.
            matched = when (byte) {
                shorthand[matched] -> matched + 1
                shorthand[0]       -> 1
                else               -> 0
            }
            if (matched == shorthand.size) throw IOException("the guide defines its own shorthand")
        }

        override fun read(): Int {
            val b = super.read()
            // The count is taken after unzipping, so a small gzipped file that expands past the
            // limit is still stopped.
            if (b >= 0) { seen++; if (seen > MAX_UNPACKED) throw IOException("the guide is too big"); check(b) }
            return b
        }

        override fun read(buf: ByteArray, off: Int, len: Int): Int {
            val n = super.read(buf, off, len)
            if (n > 0) {
                seen += n
                if (seen > MAX_UNPACKED) throw IOException("the guide is too big")
                for (i in off until off + n) check(buf[i].toInt() and 0xFF)
            }
            return n
        }
    }

    /** Opens a guide whether it arrived zipped or plain, refusing anything over the limit. */
    private fun open(file: File): InputStream {
        val raw = BufferedInputStream(FileInputStream(file), 64 * 1024)
        // Two bytes are peeked and then reset, so the parser still sees the file from its first
        // byte. A file shorter than two bytes reads -1 and is treated as plain.
        raw.mark(2)
        val b1 = raw.read(); val b2 = raw.read()
        raw.reset()
        val gzipped = b1 == 0x1f && b2 == 0x8b
        // GZIPInputStream reads its header here, so a damaged gzip header fails inside the
        // caller's try and becomes the "couldn't be read" error.
        val unpacked = if (gzipped) {
            try { BufferedInputStream(GZIPInputStream(raw, 64 * 1024), 64 * 1024) } catch (e: Throwable) { raw.close(); throw e }
        } else raw
        return Guarded(unpacked)
    }

    /**
     * Reads one XMLTV timestamp (`YYYYMMDDhhmmss +hhmm`) into epoch seconds. A
     * missing or unreadable offset is treated as UTC.
     */
    fun time(text: String): Long? {
        val t = text.trim()
        if (t.length < 12) return null
        val year = t.substring(0, 4).toIntOrNull() ?: return null
        val month = t.substring(4, 6).toIntOrNull() ?: return null
        val day = t.substring(6, 8).toIntOrNull() ?: return null
        val hour = t.substring(8, 10).toIntOrNull() ?: return null
        val minute = t.substring(10, 12).toIntOrNull() ?: return null
        val hasSeconds = t.length >= 14 && t[12].isDigit() && t[13].isDigit()
        val second = if (hasSeconds) t.substring(12, 14).toIntOrNull() ?: 0 else 0
        val local = try {
            // The wall-clock fields are read as if they were UTC, and the offset is applied
            // afterwards. Out-of-range fields such as month 13 throw and give null.
            LocalDateTime.of(year, month, day, hour, minute, second).toEpochSecond(ZoneOffset.UTC)
        } catch (_: Throwable) { return null }
        val tail = t.substring(if (hasSeconds) 14 else 12).trim()
        // A tail like "Z", or no tail at all, is taken as UTC.
        if (tail.length < 5 || (tail[0] != '+' && tail[0] != '-')) return local
        val h = tail.substring(1, 3).toIntOrNull() ?: return local
        val m = tail.substring(3, 5).toIntOrNull() ?: return local
        val offset = h * 3600L + m * 60L
        // A "+" offset means local time is ahead of UTC, so it is subtracted. For example, 12:00
        // +0130 gives local - 5400, which is 10:30 UTC. The sign covers both hours and minutes.
        return if (tail[0] == '+') local - offset else local + offset
    }

    /**
     * Matches the file's channel identifiers against [channels] and returns the
     * programmes of the matched ones by channel key, limited to those
     * overlapping [from]..[to] and sorted by start.
     */
    fun read(file: File, channels: List<FreeChannel>, from: Long, to: Long): Map<String, List<IptvProgramme>> {
        // Index the provider's channels by exact guide id, plain guide id and name.
        val byConsidered = HashMap<String, MutableList<FreeChannel>>()   // exact id
        val byPlain = HashMap<String, MutableList<FreeChannel>>()        // guide id with markers removed
        val byName = HashMap<String, MutableList<FreeChannel>>()         // channel name
        for (ch in channels) {
            if (ch.guideId.isNotEmpty()) {
                val exact = ch.guideId.lowercase(Locale.ROOT)
                byConsidered.getOrPut(exact) { mutableListOf() }.add(ch)
                val plain = GuideNames.plainId(ch.guideId)
                if (plain.isNotEmpty()) byPlain.getOrPut(plain) { mutableListOf() }.add(ch)
            }
            val plain = GuideNames.plain(ch.name)
            if (plain.isNotEmpty()) byName.getOrPut(plain) { mutableListOf() }.add(ch)
        }

        val matched = HashMap<String, Pair<Int, String>>()               // channel key -> (confidence, guide id)
        fun offer(ch: FreeChannel, id: String, sure: Int) {
            val current = matched[ch.key]
            // Only a strictly higher confidence replaces a match, so at equal confidence the first
            // guide id offered wins.
            if (current == null || sure > current.first) matched[ch.key] = sure to id
        }

        fun consider(id: String, names: List<String>) {
            byConsidered[id.lowercase(Locale.ROOT)]?.forEach { offer(it, id, 3) }
            val country = GuideNames.countryOf(id)
            byPlain[GuideNames.plainId(id)]?.forEach { ch ->
                val theirs = GuideNames.countryOf(ch.guideId)
                // A country missing on either side counts as agreement.
                if (country.isEmpty() || theirs.isEmpty() || country == theirs) offer(ch, id, 2)
            }
            (names + id.replace(Regex("\\.[A-Za-z]{2}$"), "")).forEach { name ->
                byName[GuideNames.plain(name)]?.forEach { ch ->
                    val theirs = GuideNames.countryOf(ch.guideId)
                    if (country.isEmpty() || theirs.isEmpty() || country == theirs) offer(ch, id, 1)
                }
            }
        }

        // Guide ids whose programmes are kept; first settled at the first programme.
        var wanted: Set<String>? = null
        val programmes = HashMap<String, MutableList<IptvProgramme>>()
        var total = 0
        // Guide ids already matched against the channels.
        val scanned = HashSet<String>()

        val handler = object : DefaultHandler() {
            // Outside entities are never resolved; every reference reads as empty.
            override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
                InputSource(StringReader(""))

            private var current: String? = null
            private var names = mutableListOf<String>()
            private var currentStart = 0L
            private var currentStop = 0L
            private var currentTitle = ""
            private var currentDesc = ""
            private var capture: String? = null
            private val text = StringBuilder()
            private var rootChecked = false

            override fun startElement(uri: String?, local: String?, q: String, attrs: Attributes) {
                if (!rootChecked) { rootChecked = true; if (q != "tv") throw SAXException("not a guide") }
                when (q) {
                    "channel" -> {
                        // A channel block nested inside a kept programme is ignored.
                        if (captureProgramme != null) return
                        current = attrs.getValue("id"); names = mutableListOf()
                    }
                    "display-name" -> if (current != null) { capture = q; text.setLength(0) }
                    "programme" -> {
                        // First programme: settle what the channels so far matched
                        // before deciding whether to keep this one.
                        if (wanted == null) wanted = matched.values.map { it.second }.toSet()
                        val id = attrs.getValue("channel") ?: ""
                        if (id !in scanned) {
                            scanned.add(id)
                            // A guide id without a channel block so far: match it by id alone.
                            consider(id, emptyList())
                            wanted = matched.values.map { it.second }.toSet()
                        }
                        // Cleared before the times are read, so a programme whose start or stop
                        // can't be read returns early and captures no title or description.
                        captureProgramme = null
                        val start = time(attrs.getValue("start") ?: "") ?: return
                        val stop = time(attrs.getValue("stop") ?: "") ?: return
                        // This keeps programmes that overlap [from, to) and drops those of zero or
                        // negative length. `wanted` was set above, so it is never null here.
                        if (id in wanted!! && stop > from && start < to && stop > start) {
                            // open a programme
                            captureProgramme = id; currentStart = start; currentStop = stop
                            currentTitle = ""; currentDesc = ""
                        }
                    }
                    "title", "desc" -> if (captureProgramme != null) { capture = q; text.setLength(0) }
                }
            }

            private var captureProgramme: String? = null

            override fun characters(ch: CharArray, start: Int, length: Int) {
                // SAX may deliver one text node in several calls, so the 700-character cap applies
                // to the running total and bounds memory for huge nodes.
                if (capture != null && text.length < 700) text.append(ch, start, minOf(length, 700 - text.length))
            }

            override fun endElement(uri: String?, local: String?, q: String) {
                if (q == capture) {
                    val value = text.toString().trim()
                    when (q) {
                        "display-name" -> names.add(value)
                        "title" -> if (currentTitle.isEmpty()) currentTitle = value.take(150)
                        "desc" -> if (currentDesc.isEmpty()) currentDesc = value.take(600)
                    }
                    capture = null
                }
                if (q == "channel") {
                    current?.let { id ->
                        scanned.add(id)
                        consider(id, names)
                    }
                    current = null
                } else if (q == "programme") {
                    val id = captureProgramme
                    if (id != null && currentTitle.isNotEmpty()) {
                        val list = programmes.getOrPut(id) { mutableListOf() }
                        // The caps apply in file order before sorting, so a channel keeps its
                        // first 150 programmes in the file, not necessarily its earliest. Anything
                        // over a cap is dropped silently.
                        if (list.size < MAX_PER_CHANNEL && total < MAX_PROGRAMMES) {
                            list.add(IptvProgramme(currentTitle, currentStart, currentStop, currentDesc))
                            total++
                        }
                    }
                    captureProgramme = null
                }
            }
        }

        val factory = SAXParserFactory.newInstance()
        factory.isValidating = false
        // setFeature throws on parsers that lack a feature, so each feature is tried on its own
        // and one failure doesn't skip the rest.
        for (feature in listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        )) { runCatching { factory.setFeature(feature, false) } }

        try {
            open(file).use { stream -> factory.newSAXParser().parse(InputSource(stream), handler) }
        } catch (_: SAXException) {
            throw FreeTvException("That file isn't a TV guide this can read.")
        } catch (_: IOException) {
            throw FreeTvException("That guide couldn't be read: it may be damaged or too big.")
        }

        val out = HashMap<String, List<IptvProgramme>>()
        for ((key, pair) in matched) {
            // Matched channels with no kept programmes are left out of the result. Channels
            // matched to the same guide id each get their own sorted copy.
            val programmesFor = programmes[pair.second] ?: continue
            out[key] = programmesFor.sortedBy { it.start }
        }
        return out
    }
}
