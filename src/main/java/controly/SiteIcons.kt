package controly

import androidx.compose.ui.graphics.ImageBitmap
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** A site's own icon — the same tab icon a browser would show for it. */
object SiteIcons {

    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    // Remembers which icon URL each page yielded, or "" for a miss.
    private val found = ConcurrentHashMap<String, String>()

    private val link = Regex("""<link\b[^>]*>""", RegexOption.IGNORE_CASE)

    /**
     * The lookbehind keeps names such as "data-rel" from matching. Groups 2 to 4 hold the
     * double-quoted, single-quoted and bare forms, so an empty value gives null.
     */
    private fun attribute(tag: String, name: String): String? = Regex(
        """(?<![\w-])$name\s*=\s*("([^"]*)"|'([^']*)'|([^\s"'>]+))""",
        RegexOption.IGNORE_CASE,
    ).find(tag, 0)?.groupValues?.drop(2)?.firstOrNull { it.isNotEmpty() }
        ?.replace("&amp;", "&")

    private fun rel(tag: String): List<String> =
        (attribute(tag, "rel") ?: "").lowercase(Locale.ROOT).split(' ')

    /**
     * "32x32" gives 32. "16x16 32x32" gives 16. A missing size or "any" gives 0, which sorts last.
     */
    private fun size(tag: String): Int =
        (attribute(tag, "sizes") ?: "").substringBefore('x').toIntOrNull() ?: 0

    /** Icon URLs worth trying, best first (the widest declared
        touch-icon, then the widest plain icon) together with the two
        conventional fallbacks. SVGs and data: URIs are skipped, and only
        http(s) addresses are kept. */
    fun candidates(page: String, html: String): List<String> {
        val base = runCatching { URI(page) }.getOrNull() ?: return emptyList()
        val links = link.findAll(html).map { it.value }.toList()

        val icons =
            (links.filter { tag -> rel(tag).any { it.startsWith("apple-touch-icon") } }
                .sortedByDescending { size(it) } +
            links.filter { rel(it).contains("icon") }
                .sortedByDescending { size(it) })
                .mapNotNull { attribute(it, "href") }

        return (icons + "/apple-touch-icon.png" + "/favicon.ico")
            .mapNotNull { href ->
                if (href.substringBefore('?').endsWith(".svg", ignoreCase = true) ||
                    href.startsWith("data:")
                ) return@mapNotNull null

                runCatching {
                    // A base with an empty path is anchored at "/" first, because java.net.URI
                    // would otherwise join a relative href straight onto the host with no slash
                    // between them.
                    val anchor = base.takeIf { !it.path.isNullOrEmpty() } ?: base.resolve("/")
                    // Raw spaces would make URI throw, so they are escaped first.
                    anchor.resolve(href.trim().replace(" ", "%20")).takeIf {
                        it.scheme == "http" || it.scheme == "https"
                    }?.toString()
                }.getOrNull()
            }
            .distinct()
    }

    /** Fetches the page and returns its final address with roughly the
        first 300 KB of its body; any failure gives the page with no HTML. */
    internal fun read(page: String): Pair<String, String> = try {
        http.newCall(
            Request.Builder().url(page).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0) ControlyTV").build()
        ).execute().use { response ->
            val source = response.body?.source()
            if (source == null) page to "" else {
                // This buffers up to about 300 KB, or less at end of stream. The snapshot copies
                // the buffered bytes without consuming them.
                source.request(300_000)
                // This is the address after redirects, so relative hrefs resolve against the page
                // actually served.
                response.request.url.toString() to source.buffer.snapshot().utf8()
            }
        }
    } catch (e: Throwable) {
        page to ""
    }

    /** The first candidate icon that loads, or null. A miss is remembered
        only when the page itself was read. */
    suspend fun load(page: String): ImageBitmap? {
        found[page]?.let { cached ->
            return if (cached.isEmpty()) null else Images.load(cached)
        }
        val (address, html) = withContext(Dispatchers.IO) { read(page) }
        // Caps the number of image loads per page.
        for (candidate in candidates(address, html).take(5)) {
            Images.load(candidate)?.let {
                found[page] = candidate
                return it
            }
        }
        if (html.isNotEmpty()) found[page] = ""
        return null // a failed fetch is not remembered, so it is tried again
    }
}
