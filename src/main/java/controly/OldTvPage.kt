/*
 * Serves one plain HTML page and a small JSON API for live channels. Both are gated by a
 * preference, and the API calls also need a complete IPTV login. serve reads shared state through
 * web.ui and calls the IPTV client inside runBlocking. It turns IptvException into a 502 and hands
 * the JSON reply to web.answer. Hidden categories are filtered from the category list and refused
 * when asked for directly, and channel ids pass a strict check before guide or stream use.
 */
package controly

import com.sun.net.httpserver.HttpExchange
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stripped-down Live TV a very old TV's browser can manage: one page that
 * does just enough, with a channel list to flip through, "what's on next", and
 * tap-to-play. The channel list reuses the main Live TV favourites and its
 * hidden-category switches.
 */
class OldTvPage(private val web: WebRemote, private val model: AppModel) {

    fun serve(exchange: HttpExchange, path: String, query: Map<String, String>) {
        if (!web.ui { model.store.prefs.sharpPage }) {
            throw WebError(404, "Live TV for an old TV's browser is turned off. Turn it on in Settings on the PC.")
        }
        // The page path returns before the login check, so the HTML loads even when no IPTV login
        // is set; only the API paths need one.
        if (path == "/livetv" || path == "/livetv/") {
            val html = OldTvPage::class.java.getResourceAsStream("/web/oldtv.html")?.use { it.readBytes() }
                ?: throw WebError(404, "Missing page.")
            web.sendPlain(exchange, "text/html; charset=utf-8", html)
            return
        }
        if (!web.ui { model.store.iptv.isComplete }) {
            throw WebError(409, "The IPTV login isn't set up on the PC.")
        }
        val client = web.ui { model.client }
        // A missing id becomes empty, which checked rejects with 400 on guide and stream; other
        // paths ignore it.
        val id = query["id"] ?: ""

        val reply: JSONObject = try {
            when (path) {
                "/livetv/api/channels" -> {
                    val cat = query["cat"] ?: ""
                    // Asking for a hidden category by id is refused, so hiding blocks direct
                    // requests, not just the list.
                    if (hidden().contains(cat)) throw WebError(404, "That category is hidden.")
                    channels(runBlocking { client.channels(cat) }.map { Triple(it.id, it.name, it.logo) })
                }
                "/livetv/api/favourites" ->
                    channels(web.ui { model.store.favourites.filter { it.kind == IptvKind.Live }
                        .map { f -> Triple(f.id, f.name, f.logo) } })
                "/livetv/api/categories" -> {
                    val cats = runBlocking { client.categories(IptvKind.Live) }
                    val hidden = hidden()
                    JSONObject().put("categories", JSONArray(
                        cats.filter { it.id !in hidden }.map { c ->
                            JSONObject().put("id", c.id).put("name", c.name)
                        }))
                }
                "/livetv/api/guide" -> {
                    // What's on now plus the next couple of programmes.
                    val chId = checked(id)
                    // Seconds since the epoch, compared with p.end: with now 1000, programmes
                    // ending at 900 and 1000 are dropped and one ending at 1100 is kept.
                    val now = System.currentTimeMillis() / 1000
                    val upcoming = runBlocking { client.guide(chId, 8) }
                        .filter { it.end > now }.take(3)
                    JSONObject().put("programmes", JSONArray(upcoming.map { p ->
                        JSONObject().put("title", p.title).put("start", p.start).put("end", p.end)
                    }))
                }
                "/livetv/api/stream" -> {
                    val chId = checked(id)
                    // Only the checked id is filled in, and the URL is asked for in m3u8 form.
                    JSONObject().put("url", client.streamUrl(IptvChannel(chId, 0, ""), "m3u8"))
                }
                else -> throw WebError(404, "There's nothing here.")
            }
        } catch (e: IptvException) {
            // Only IptvException becomes a 502; WebErrors thrown inside the when pass through
            // unchanged.
            throw WebError(502, e.message ?: "The IPTV service didn't answer.")
        }
        web.answer(exchange, reply)
    }

    /** The Live TV category ids chosen not to be shown. */
    private fun hidden(): Set<String> =
        web.ui { (model.store.hidden[IptvKind.Live] ?: emptySet<String>()).toSet() }

    /** A channel id from the query: 1 to 40 letters and digits, nothing else. */
    private fun checked(id: String): String {
        // "abc123" passes, while "abc-1" or a 41-character id gives 400; isLetterOrDigit also
        // accepts non-ASCII letters and digits.
        if (id.isEmpty() || id.length > 40 || !id.all { it.isLetterOrDigit() }) {
            throw WebError(400, "Bad channel.")
        }
        return id
    }

    /**
     * Each Triple is read as id, name, logo in that order.
     */
    private fun channels(list: List<Triple<String, String, String>>): JSONObject = JSONObject()
        .put("channels", JSONArray(list.map { (id, name, logo) ->
            JSONObject().put("id", id).put("name", name).put("logo", logo)
        }))
}
