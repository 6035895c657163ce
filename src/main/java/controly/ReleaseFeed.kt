package controly

import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * "Coming up" watchlist — the auto-feed. Reads the TVMaze schedules (UK TV and
 * the streaming web schedule) and turns what's actually airing into releases.
 */
object ReleaseFeed {
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private var seriesCache: List<Release> = emptyList()
    private var seriesAt = 0L
    private const val KEEP_MS = 6 * 60 * 60_000L

    /**
     * Any failure, including a non-2xx status or network error, gives null, and those days are
     * dropped.
     */
    fun get(url: String): String? = runCatching {
        http.newCall(Request.Builder().url(url).header("User-Agent", "ControlyTV").build())
            .execute().use { if (!it.isSuccessful) null else it.body?.string() }
    }.getOrNull()

    // ── Shows: episode previews ────────────────────────────────────────────────
    // Every day from 10 days back to 4 days ahead, two feeds: the streaming web
    // schedule and the UK TV schedule. Results are cached for KEEP_MS.
    suspend fun series(): List<Release> {
        // An empty list never counts as cached, so a run where every fetch failed is retried on
        // the next call.
        if (seriesCache.isNotEmpty() && System.currentTimeMillis() - seriesAt < KEEP_MS) return seriesCache
        val today = LocalDate.now()
        // The range is inclusive: 15 days times 2 feeds gives 30 URLs.
        val urls = (-10..4).flatMap { d ->
            val day = today.plusDays(d.toLong())
            listOf(
                "https://api.tvmaze.com/schedule/web?date=$day",
                "https://api.tvmaze.com/schedule?country=GB&date=$day"
            )
        }
        // Fetch in small parallel batches of 6.
        val fetched = withContext(Dispatchers.IO) {
            coroutineScope {
                // Batches run one after another, so at most 6 requests are in flight; 30 URLs make
                // 5 batches.
                urls.chunked(6).flatMap { batch ->
                    batch.map { url -> async { get(url) } }.awaitAll()
                }
            }
        }.filterNotNull()

        seriesCache = parseSeriesSchedules(fetched)
        seriesAt = System.currentTimeMillis()
        return seriesCache
    }
}
