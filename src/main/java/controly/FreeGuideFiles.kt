package controly

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Free TV guides, downloaded into [folder] as `<id>.xml` (kept zipped when they arrive
 * zipped; Xmltv reads both) and read for the channels being shown.
 */
class FreeGuideFiles(private val folder: File) {

    /** The last guide read, what it was read for and when, so the same page asked again soon reads no file. */
    private var last: Triple<List<Any>, Long, FreeGuide>? = null

    /**
     * The guide's file, downloaded again when [force] is set or the copy is older than
     * [KEEP_MS]. A fresh download is checked as a guide before it replaces the old copy.
     */
    fun fetch(link: GuideLink, force: Boolean): File {
        val file = File(folder, "${link.id}.xml")
        if (!force && file.isFile && System.currentTimeMillis() - file.lastModified() < KEEP_MS) return file
        if (!isWebAddress(link.link)) throw FreeTvException("That isn't a web address.")
        folder.mkdirs()
        val part = File(folder, "${link.id}.part")
        try {
            val conn = URL(link.link).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 60_000
            try {
                if (conn.responseCode !in 200..299) {
                    throw FreeTvException("The guide's server answered ${conn.responseCode}.")
                }
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buffer = ByteArray(1 shl 16)
                        var total = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            total += n
                            if (total > MAX_BYTES) throw FreeTvException("That guide is too big.")
                            out.write(buffer, 0, n)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // Throws FreeTvException when the download isn't an XMLTV guide.
            Xmltv.read(part, emptyList(), 0, 0)
            if (!part.renameTo(file)) {
                file.delete()
                if (!part.renameTo(file)) throw FreeTvException("The guide couldn't be saved on this PC.")
            }
            synchronized(this) { last = null }
            return file
        } catch (e: IOException) {
            throw FreeTvException("That guide couldn't be downloaded.")
        } finally {
            part.delete()
        }
    }

    /**
     * What the guides say about [channels] from a few hours back to a day ahead. The first guide
     * with listings for a channel gives them; a guide that can't be had is passed over, and only
     * when every one fails is its problem reported.
     */
    fun load(guides: List<GuideLink>, channels: List<FreeChannel>): FreeGuide {
        val asked = listOf<Any>(guides, channels.map { it.key })
        synchronized(this) {
            last?.let { (what, at, guide) ->
                if (what == asked && guide.problem == null && System.currentTimeMillis() - at < REUSE_MS) return guide
            }
        }
        val now = System.currentTimeMillis() / 1000
        val byKey = HashMap<String, List<IptvProgramme>>()
        var problem: String? = null
        var read = 0
        for (guide in guides) {
            try {
                Xmltv.read(fetch(guide, false), channels, now - 3 * 3600, now + 24 * 3600)
                    .forEach { (key, shows) -> byKey.putIfAbsent(key, shows) }
                read++
            } catch (e: FreeTvException) {
                if (problem == null) problem = e.message
            }
        }
        val made = FreeGuide(byKey, channels.size, if (read == 0) problem else null)
        synchronized(this) { last = Triple(asked, System.currentTimeMillis(), made) }
        return made
    }

    private companion object {
        const val KEEP_MS = 12 * 60 * 60_000L
        const val REUSE_MS = 10 * 60_000L
        const val MAX_BYTES = 200_000_000L
    }
}
