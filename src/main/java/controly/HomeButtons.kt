/*
 * Stores, tidies and fires the user's home-panel buttons. toJson and parse round-trip a list
 * through a JSON array of objects with one-letter keys, so parse must read the same keys toJson
 * writes. clean prepares a list for use: it drops unnamed or uncallable entries, fills defaults
 * and caps sizes. call sends one button's HTTP request and reports a success flag with a short
 * message.
 */
package controly

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Botones del panel de Hogar: cada uno llama a la URL que la persona
 * usuaria tenga configurada.
 */
object HomeButtons {

  /** Serializa la lista para guardarla en los ajustes. */
  fun toJson(list: List<HomeButton>): String {
    val arr = JSONArray()
    for (b in list) {
      arr.put(JSONObject()
        .put("id", b.id)
        .put("n", b.name)
        .put("i", b.icon)
        .put("u", b.url)
        .put("m", b.method)
        .put("b", b.body))
    }
    return arr.toString()
  }

  /** Lee la lista guardada. Lo que no sea JSON válido se ignora. */
  fun parse(text: String): List<HomeButton> = runCatching {
    // Any failure, such as text that is not an array or an entry without "id", empties the whole
    // result rather than returning a partial list.
    val arr = JSONArray(text)
    (0 until arr.length()).map { i ->
      val o = arr.getJSONObject(i)
      HomeButton(
        id = o.getString("id"),
        name = o.optString("n"),
        icon = o.optString("i", "🔘"),
        url = o.optString("u"),
        method = o.optString("m", "GET"),
        body = o.optString("b")
      )
    }
  }.getOrDefault(emptyList())

  /**
   * Deja la lista lista para usar: descarta lo que no tiene nombre o un
   * destino llamable, recorta los campos y se queda con 12 como mucho.
   */
  fun clean(list: List<HomeButton>): List<HomeButton> = list
    .filter { it.name.isNotBlank() && callableAddress(it.url.trim()) }
    .map {
      // A blank id gets a fresh random UUID, and any method other than exactly "POST" becomes
      // "GET", so "post" is sent as GET. The cap of 12 applies after filtering, so dropped entries
      // don't count.
      it.copy(
        id = it.id.ifBlank { UUID.randomUUID().toString() },
        name = it.name.trim().take(24),
        icon = it.icon.trim().take(4).ifEmpty { "🔘" },
        url = it.url.trim().take(1000),
        method = if (it.method == "POST") "POST" else "GET",
        body = it.body.take(2000)
      )
    }
    .take(12)

  /**
   * Llama al destino del botón. Bloqueante: hay que llamarlo desde un hilo
   * de segundo plano.
   */
  fun call(button: HomeButton): Pair<Boolean, String> {
    var conexion: HttpURLConnection? = null
    return try {
      conexion = (URL(button.url).openConnection() as HttpURLConnection).apply {
        requestMethod = button.method
        connectTimeout = 8_000
        readTimeout = 10_000
        setRequestProperty("User-Agent", "ControlyTV/1.0")
        if (button.method == "POST") {
          doOutput = true
          // Si el cuerpo parece JSON se envía como tal; si no, como texto.
          val cuerpo = button.body
          // Leading whitespace is ignored, so a body of "  [1]" counts as JSON.
          val json = cuerpo.trimStart().let { it.startsWith("{") || it.startsWith("[") }
          setRequestProperty("Content-Type",
            if (json) "application/json" else "text/plain")
          // Writing the body starts the request, so the headers above must be set before this
          // line.
          outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
        }
      }
      // Reading the code waits for the reply: 204 counts as done, while 301 or 404 counts as an
      // error.
      val codigo = conexion.responseCode
      if (codigo in 200..299) true to "${button.name}: done"
      else false to "${button.name}: error $codigo"
    } catch (e: Exception) {
      // Bad URLs, timeouts and I/O errors all end here with the same message.
      false to "${button.name}: it didn't answer."
    } finally {
      // This runs after success and failure alike, and conexion is null only if opening the
      // connection failed.
      conexion?.disconnect()
    }
  }
}
