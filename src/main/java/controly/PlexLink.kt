package controly

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.swing.SwingUtilities
import org.json.JSONObject

/**
 * Signs this install in to Plex with a link code, so no password is typed on the TV: plex.tv
 * hands out a short [code], the user enters it at plex.tv/link, and the token plex.tv then gives
 * is saved with the Plex settings. The server address is still the user's own (`/api/plex`).
 * [code] and [status] are what the web remote shows while this runs.
 */
object PlexLink {
    private const val PINS = "https://plex.tv/api/v2/pins"

    @Volatile var code: String = ""
        private set
    @Volatile var status: String = ""
        private set

    /** Raised on each start, so an older attempt that is still polling stops by itself. */
    @Volatile private var attempt = 0

    /** Asks plex.tv for a code and waits for it to be linked, on its own thread. */
    fun start(store: Store) {
        val mine = ++attempt
        code = ""
        status = "Asking Plex for a code..."
        Thread({ run(store, mine) }, "plex-link").apply { isDaemon = true; start() }
    }

    private fun run(store: Store, mine: Int) {
        try {
            // Plex ties the token to the client id, so it is made once and kept with the settings.
            val clientId = onUi {
                val old = getPlex(store)
                old.clientId.ifEmpty { newId().also { savePlex(store, PlexConfig(old.server, old.token, it)) } }
            }
            val pin = JSONObject(ask("POST", "$PINS?strong=false", clientId))
            val id = pin.optLong("id")
            code = pin.optString("code")
            if (id == 0L || code.isEmpty()) throw IOException("Plex sent no code")
            status = "Go to plex.tv/link and enter $code"
            // The code lasts expiresIn seconds (15 minutes when Plex doesn't say); checked every 2 s.
            val until = System.currentTimeMillis() + pin.optLong("expiresIn", 900).coerceIn(60, 3600) * 1000
            while (mine == attempt && System.currentTimeMillis() < until) {
                Thread.sleep(2000)
                if (mine != attempt) return
                val token = JSONObject(ask("GET", "$PINS/$id", clientId)).optString("authToken")
                // org.json reads a null authToken as the text "null".
                if (token.isNotEmpty() && token != "null") {
                    onUi { val now = getPlex(store); savePlex(store, PlexConfig(now.server, token, clientId)) }
                    code = ""
                    status = "Signed in to Plex."
                    return
                }
            }
            if (mine == attempt) { code = ""; status = "The code ran out. Ask for a new one." }
        } catch (e: Exception) {
            if (mine == attempt) {
                code = ""
                status = "Couldn't reach Plex: " + (e.message?.take(80) ?: e.javaClass.simpleName)
            }
        }
    }

    /** The store is read and written on the UI thread, as everywhere else. */
    private fun <T> onUi(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    /** One request to plex.tv, asking for JSON; a reply other than 2xx throws. */
    private fun ask(method: String, url: String, clientId: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Plex-Product", "Controly TV")
        conn.setRequestProperty("X-Plex-Client-Identifier", clientId)
        try {
            if (method == "POST") { conn.doOutput = true; conn.outputStream.close() }
            if (conn.responseCode !in 200..299) throw IOException("Plex replied ${conn.responseCode}")
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }
}
