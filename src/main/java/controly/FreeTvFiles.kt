package controly

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Free TV playlists: the community lists and own links are fetched when asked for, and playlists
 * read from a file are kept in [folder], one `<id>.m3u` each.
 */
class FreeTvFiles(private val folder: File) {

    /** Keeps a playlist read from a file under a new id. A text with no channels is refused. */
    fun keep(name: String, text: String): Pair<OwnPlaylist, Int> {
        if (text.length > M3u.MAX_BYTES) throw FreeTvException("That file is too big to be a playlist.")
        val count = M3u.parse(text).size
        if (count == 0) throw FreeTvException("There were no channels in that playlist.")
        val made = OwnPlaylist(UUID.randomUUID().toString(), name.trim().take(60).ifEmpty { "My playlist" })
        try {
            folder.mkdirs()
            File(folder, "${made.id}.m3u").writeText(text)
        } catch (e: IOException) {
            throw FreeTvException("The playlist couldn't be saved on this PC.")
        }
        return made to count
    }

    /**
     * The channels of one source from [freeSources]: a community list for the country, or an own
     * playlist, from its link or its kept file. Family mode leaves adult channels out here.
     */
    fun channels(config: FreeTvConfig, sourceId: String, country: String): List<FreeChannel> {
        val text = if (sourceId.startsWith("own-")) {
            val own = config.own.firstOrNull { "own-${it.id}" == sourceId }
                ?: throw FreeTvException("That playlist isn't there any more.")
            if (own.fromFile) {
                val kept = File(folder, "${own.id}.m3u")
                if (!kept.isFile) throw FreeTvException("That playlist's file is missing. Add it again.")
                kept.readText()
            } else fetch(own.link)
        } else {
            val list = communityLists.firstOrNull { it.id == sourceId }
                ?: throw FreeTvException("That channel list isn't known.")
            fetch(list.address(country))
        }
        return M3u.parse(text, config.children)
    }

    companion object {
        /** Downloads a playlist as text, refusing anything over [M3u.MAX_BYTES]. */
        fun fetch(url: String): String {
            if (!isWebAddress(url)) throw FreeTvException("That isn't a web address.")
            val conn = try {
                URL(url).openConnection() as HttpURLConnection
            } catch (e: IOException) {
                throw FreeTvException("That playlist couldn't be downloaded.")
            }
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            try {
                if (conn.responseCode !in 200..299) {
                    throw FreeTvException("The playlist's server answered ${conn.responseCode}.")
                }
                val bytes = conn.inputStream.use { it.readNBytes(M3u.MAX_BYTES + 1) }
                if (bytes.size > M3u.MAX_BYTES) throw FreeTvException("That playlist is too big.")
                return String(bytes, Charsets.UTF_8)
            } catch (e: IOException) {
                throw FreeTvException("That playlist couldn't be downloaded.")
            } finally {
                conn.disconnect()
            }
        }
    }
}
