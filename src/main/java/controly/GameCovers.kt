package controly

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Finds box art for roms on the libretro thumbnails server, probing candidate
 * names per library and remembering the answer (or "" for none).
 */
object GameCovers {
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()
    // addresses, keyed by system id and rom.raw, so two systems that named a
    // rom alike do not share a cover.
    private val found = ConcurrentHashMap<String, String>()

    /** The libretro-thumbnails folder(s) for a system id. */
    private fun librariesFor(id: String): List<String> {
        val primary = gameSystems.firstOrNull { it.id == id }?.library.orEmpty()
        // An unknown id gives no library, so its result is "", except for "gb".
        return listOfNotNull(primary.ifEmpty { null },
            // Game Boy covers are also looked up in the Game Boy Color library.
            if (id == "gb") "Nintendo - Game Boy Color" else null)
    }

    /** libretro-thumbnails names with these characters turned to underscores. */
    private fun safe(name: String) = name.replace(Regex("[&*/:`<>?\\\\|\"]"), "_")

    /** One existence probe, head-first. */
    private fun exists(url: String): Boolean = try {
        // Any failure, timeouts included, counts as no cover.
        http.newCall(Request.Builder().url(url).head().build()).execute().use { it.isSuccessful }
    } catch (_: Throwable) { false }

    /** The address of a name's boxart in one library, percent-encoded by java.net.URI. */
    private fun address(folder: String, name: String): String =
        URI("https", "thumbnails.libretro.com",
            "/$folder/Named_Boxarts/${safe(name)}.png", null).toASCIIString()

    /** Where a rom's cover is — tried under its own name first, then under its
     *  title bare and with common region tags. "" when no cover was found. */
    suspend fun find(rom: Rom): String = withContext(Dispatchers.IO) {
        val key = "${rom.systemId}|${rom.raw}"
        found[key]?.let { return@withContext it }
        val names = buildList {
            add(rom.raw)
            for (tag in arrayOf("", " (USA)", " (Europe)", " (World)", " (USA, Europe)", " (Japan)")) {
                add("${rom.title}$tag")
            }
        }.distinct()
        // This is lazy, so probing stops at the first hit, and every name is tried in one library
        // before the next. A "gb" rom with seven distinct names costs at most 14 requests.
        val result = librariesFor(rom.systemId).asSequence().flatMap { lib ->
            names.asSequence().map { address(lib, it) }
        }.firstOrNull { exists(it) } ?: ""
        // Misses are stored as "" too, and failed probes count as misses, so that rom is not
        // probed again while the process lives.
        found[key] = result
        result
    }
}
