package controly

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request as a test's server saw it. */
class Asked(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

/**
 * A server on a free loopback port for a test, answering each request with [answer]'s code and
 * body (text, or bytes as they are); what it was asked is kept in [asked]. Closed by the test.
 */
class LoopbackServer(private val answer: (Asked) -> Pair<Int, Any>) : AutoCloseable {
    val asked = java.util.concurrent.CopyOnWriteArrayList<Asked>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { x ->
            x.use {
                val query = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val call = Asked(
                    x.requestMethod, x.requestURI.path, query,
                    x.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
                    x.requestBody.readBytes().toString(Charsets.UTF_8),
                )
                asked += call
                val (code, text) = answer(call)
                val bytes = text as? ByteArray ?: text.toString().toByteArray()
                x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) x.responseBody.write(bytes)
            }
        }
        start()
    }

    /** The address of [path] on this server. */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
