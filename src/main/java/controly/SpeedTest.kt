package controly

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Measures the connection against Cloudflare's speed endpoint: a ping, four
 * download streams for a fixed time, then one upload. Returns a one-line summary.
 */
object SpeedTest {

    private const val PING = "https://speed.cloudflare.com/__down?bytes=0"
    private const val DOWN = "https://speed.cloudflare.com/__down?bytes=25000000"
    private const val UP = "https://speed.cloudflare.com/__up"

    /** How long the download streams run. */
    private const val SECONDS = 8

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** A one-line result, or a message saying the test couldn't run. */
    fun run(): String = try {
        val ping = pingMs()
        val down = download()
        // An upload failure only marks the upload as not measured, while a ping or download
        // failure makes the whole test report that it couldn't run.
        val up = runCatching { upload() }.getOrNull()
        buildString {
            append("Download ")
            append("%.1f".format(down)).append(" Mbps")
            append(", upload ")
            append(if (up != null) "%.1f".format(up) + " Mbps" else "not measured")
            append(", ping ").append(ping).append(" ms")
        }
    } catch (_: Exception) {
        "The test couldn't run. Check that this PC is online."
    }

    private fun pingMs(): Long {
        // Four tries, the first dropped because it also pays for connection setup;
        // the best of the rest is kept.
        return (1..4).map { _ ->
            val began = System.nanoTime()
            // The body is read so the time covers the full response, not just the headers.
            http.newCall(Request.Builder().url(PING).build()).execute().use { it.body?.bytes() }
            (System.nanoTime() - began) / 1_000_000
        }.drop(1).min()
    }

    private fun download(): Double {
        val streams = 4
        val total = AtomicLong()
        // One end time is shared by all streams, and the start is recovered from it below by
        // subtracting the same span.
        val deadline = System.nanoTime() + SECONDS * 1_000_000_000L

        // Parallel streams, their bytes summed.
        val threads = (1..streams).map {
            thread(isDaemon = true) {
                try {
                    val buffer = ByteArray(64 * 1024)
                    while (System.nanoTime() < deadline) {
                        val response = http.newCall(Request.Builder().url(DOWN).build()).execute()
                        response.use {
                            if (!it.isSuccessful) throw IllegalStateException("Refused")
                            val input = it.body!!.byteStream()
                            // The deadline is also checked inside the read loop, so a stream stops
                            // mid-body when time runs out. The outer loop fetches another body if
                            // one ends early.
                            while (System.nanoTime() < deadline) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total.addAndGet(read.toLong())
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // One stream dying shouldn't spoil the others.
                }
            }
        }
        threads.forEach { it.join() }

        val bytes = total.get()
        // Without any bytes there is no figure, and the exception becomes the "couldn't run"
        // message.
        if (bytes == 0L) throw IllegalStateException("No data")
        // Time runs from the start until after all the joins, so a slow last read is counted. For
        // example, 100,000,000 bytes over 8 s gives 100 Mbps.
        val seconds = (System.nanoTime() - (deadline - SECONDS * 1_000_000_000L)) / 1_000_000_000.0
        return bytes * 8 / seconds / 1_000_000
    }

    private fun upload(): Double {
        // Ten megabytes of zeros; only the time to carry them matters.
        val payload = ByteArray(10_000_000)
        val body = payload.toRequestBody("application/octet-stream".toMediaType())
        val began = System.nanoTime()
        http.newCall(Request.Builder().url(UP).post(body).build()).execute()
            .use { it.body?.bytes() }
        val seconds = (System.nanoTime() - began) / 1_000_000_000.0
        // For example, 10,000,000 bytes in 2 s gives 40 Mbps.
        return payload.size * 8 / seconds / 1_000_000
    }
}
