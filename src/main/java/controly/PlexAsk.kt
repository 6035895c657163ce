package controly

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One GET to a Plex server, asking for JSON rather than Plex's default XML. The token and this
 * install's client id go in headers; a reply other than 2xx throws, which PlexClient.test reports.
 */
fun plexAsk(url: String, clientId: String, token: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 20_000
    conn.setRequestProperty("Accept", "application/json")
    conn.setRequestProperty("X-Plex-Token", token)
    if (clientId.isNotEmpty()) conn.setRequestProperty("X-Plex-Client-Identifier", clientId)
    try {
        if (conn.responseCode !in 200..299) throw IOException("Plex replied ${conn.responseCode}")
        return conn.inputStream.bufferedReader().readText()
    } finally {
        conn.disconnect()
    }
}
