/*
 * Sends an RTSP DESCRIBE over one TCP socket and reports the numeric status, retrying once with
 * credentials when challenged. describe opens the socket and drives the exchange, while
 * sendRequest writes each request and parses the reply's status and headers using readHeaderLine.
 * Both attempts share the same socket and buffered input, so each reply must be read to its end
 * before the next request.
 */
package controly

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/** Probes an RTSP camera without a full player. */
object Rtsp {
    /** Sends a DESCRIBE, answers one authentication challenge if asked, and returns the status code. */
    fun describe(address: String, user: String, password: String, timeout: Int = 5000): Int {
        val uri = URI(address)
        // URI.port is -1 when the address names no port, so RTSP's default 554 is used then.
        val port = if (uri.port > 0) uri.port else 554
        Socket().use { socket ->
            socket.connect(InetSocketAddress(uri.host, port), timeout)
            socket.soTimeout = timeout
            val input = BufferedInputStream(socket.getInputStream(), 8192)
            val (status, challenges) = sendRequest(address, socket, input, sequence = 1, authorization = null)
            // Only a 401 with a non-empty user gets a second attempt, so a 200, a 404 or an empty
            // user returns the first status.
            if (status != 401 || user.isEmpty()) return status
            // When WebSignIn.answer yields null, the original 401 is returned.
            val authorization = WebSignIn.answer(challenges, "DESCRIBE", address, user, password)
                ?: return status
            val (retried, _) = sendRequest(address, socket, input, sequence = 2, authorization = authorization)
            return retried
        }
    }

    private fun sendRequest(
        address: String, socket: Socket, input: BufferedInputStream,
        sequence: Int, authorization: String?,
    ): Pair<Int, List<String>> {
        val header = if (authorization != null) "Authorization: $authorization\r\n" else ""
        socket.getOutputStream().write((
            "DESCRIBE $address RTSP/1.0\r\n" +
            "CSeq: $sequence\r\n" +
            "User-Agent: ControlyTV\r\n" +
            "Accept: application/sdp\r\n" +
            header + "\r\n"
        ).toByteArray())
        socket.getOutputStream().flush()

        // The second space-separated token is the status, so "RTSP/1.0 401 Unauthorized" gives
        // 401, and a missing or non-numeric token throws.
        val status = readHeaderLine(input).split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw IOException("not a camera")
        val challenges = mutableListOf<String>()
        var contentLength = 0
        // At most 100 header lines are read.
        for (i in 0 until 100) {
            val line = readHeaderLine(input)
            if (line.isEmpty()) break
            val key = line.substringBefore(':').trim().lowercase()
            if (key == "www-authenticate") challenges.add(line.substringAfter(':').trim())
            // An unparsable length counts as 0, and a parsed one is clamped to 0..100000.
            if (key == "content-length") contentLength = line.substringAfter(':').trim()
                .toIntOrNull()?.coerceIn(0, 100000) ?: 0
        }
        // Consuming the body leaves the shared stream at the start of the next response.
        repeat(contentLength) { input.read() }   // drain the body
        return status to challenges
    }

    private fun readHeaderLine(input: BufferedInputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            // End of stream ends a partial line but throws if no bytes were read.
            if (byte < 0) { if (line.size() == 0) throw IOException("closed"); break }
            if (byte == '\n'.code) break
            if (byte != '\r'.code) line.write(byte)
            // A line longer than 4000 bytes throws.
            if (line.size() > 4000) throw IOException("too long")
        }
        return line.toString("UTF-8")
    }
}
