/*
 * Fetches images by URL, decodes them with Skia into Compose bitmaps and keeps at most 300 in a
 * shared cache. load checks the cache first, then downloads under a six-permit semaphore on the IO
 * dispatcher, and every map access locks the map itself.
 */
package controly

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image

/**
 * Enkel bildhämtare med LRU-cache.
 */
object Images {
    internal val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Caps concurrent downloads at six; further callers suspend until a permit frees.
     */
    private val gate = Semaphore(6)

    /** LRU-cache i åtkomstordning, högst 300 bilder. */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        // The map is in access order, so reads through cached also refresh recency; a put that
        // makes the size 301 drops the least recently used entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 300
    }

    fun cached(url: String): ImageBitmap? = synchronized(cache) { cache[url] }

    fun clear() = synchronized(cache) { cache.clear() }

    suspend fun load(url: String): ImageBitmap? {
        cached(url)?.let { return it }
        return gate.withPermit {
            withContext(Dispatchers.IO) {
                runCatching {
                    val req = Request.Builder().url(url)
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 9) TVLauncher/0.1").build()
                    http.newCall(req).execute().use { r ->
                        val bytes = r.body?.bytes()
                        // A failed status, missing body or body over eight million bytes gives
                        // null, as do exceptions caught by runCatching; null is never cached, so a
                        // later call retries.
                        if (!r.isSuccessful || bytes == null || bytes.size > 8_000_000) {
                            return@runCatching null
                        }
                        Image.makeFromEncoded(bytes).toComposeImageBitmap()
                    }
                }.getOrNull()?.also { bmp ->
                    synchronized(cache) { cache[url] = bmp }
                }
            }
        }
    }
}
