package controly

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks HTTP to a camera's own interface, and answers its password challenge.
 */
object CameraWeb {

  /**
   * This cap is checked before each read, so one more buffer can still land. That allows up to
   * 6,000,000 − 1 + 16,384 = 6,016,383 bytes.
   */
  private const val MOST = 6_000_000

  class Answer(val status: Int, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
  }

  // At most twice: once plain, and once more with the sign-in when the camera
  // asked for one.
  fun request(
    address: String,
    user: String,
    password: String,
    body: String? = null,
    timeout: Int = 5_000,
  ): Answer {
    val (first, challenges) = requestOnce(address, timeout, body, null)
    // A second try only happens after a 401 when a user name was given. Anything else is returned
    // as is.
    if (first.status != 401 || user.isEmpty()) return first
    // The method and path must match the request being repeated, and file keeps the query. If the
    // challenge can't be answered, the first answer stands.
    val sign = WebSignIn.answer(
      challenges, if (body == null) "GET" else "POST", URL(address).file, user, password,
    ) ?: return first
    return requestOnce(address, timeout, body, sign).first
  }

  private fun requestOnce(
    address: String,
    timeout: Int,
    body: String?,
    authorization: String?,
  ): Pair<Answer, List<String>> {
    val connection = URL(address).openConnection() as HttpURLConnection
    return try {
      // Redirects are reported as they are, not followed.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = timeout
      connection.readTimeout = timeout
      if (authorization != null) {
        connection.setRequestProperty("Authorization", authorization)
      }
      if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      }
      val status = connection.responseCode
      // errorStream can be null, and then the answer has no bytes.
      val stream = if (status >= 400) connection.errorStream else connection.inputStream
      val bytes = stream?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16_384)
        while (out.size() < MOST) {
          val read = input.read(buffer)
          if (read < 0) break
          out.write(buffer, 0, read)
        }
        out.toByteArray()
      } ?: ByteArray(0)
      // getHeaderField returns only the last of them, so every challenge is
      // gathered here.
      val challenges = connection.headerFields
        .filterKeys { it.equals("WWW-Authenticate", ignoreCase = true) }.values
        .flatten()
      Answer(status, bytes) to challenges
    } finally {
      // Runs even when connecting or reading throws, so no connection is left open.
      connection.disconnect()
    }
  }

  fun snapshot(camera: Camera): ByteArray? = runCatching {
    // Only a successful answer of more than 100 bytes counts as a picture.
    request(camera.snapshot, camera.user, camera.password, timeout = 6_000)
      .takeIf { it.status == 200 && it.bytes.size > 100 }?.bytes
  }.getOrNull()
}
