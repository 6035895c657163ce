package controly

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client for one account's Xtream Codes player API; also caches series covers. */
class XtreamClient(private val config: IptvConfig) {

    /** Check the login works, and say what the account is. */
    suspend fun checkAccount(): String = withContext(Dispatchers.IO) {
        val info = call("")
            as? JSONObject ?: throw IptvException("Unexpected reply from the server")
        val user = info.optJSONObject("user_info")
            ?: throw IptvException("The server didn't recognise this login")
        // Anything but exactly 1, including a missing auth field, counts as a failed login.
        if (user.optInt("auth", 0) != 1)
            throw IptvException("Wrong username or password");
        val status = user.optString("status", "Unknown")
        // The expiry is a unix timestamp in seconds, sent as a string;
        // anything that isn't a number leaves it out.
        val expiry = user.optString("exp_date").toLongOrNull()?.let {
            // Seconds are multiplied by 1000 for Date. The UK locale fixes the month
            // abbreviations, and the day is taken in the default time zone.
            java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.UK).format(java.util.Date(it * 1000))
        }
        listOfNotNull("Connected ($status)", expiry?.let { "expires $it" }).joinToString(", ")
    }

    /** One shelf's worth of groups ('BBC', 'Sky Sports', …), in the provider's own order. */
    suspend fun categories(kind: IptvKind): List<IptvCategory> = withContext(Dispatchers.IO) {
        val action = when (kind) {
            IptvKind.Live -> "get_live_categories"
            IptvKind.Movies -> "get_vod_categories"
            IptvKind.Series -> "get_series_categories"
        }
        (call(action) as? JSONArray).orEmpty().mapObjects {
            // Kept in reply order; nothing here sorts categories.
            IptvCategory(id = it.optString("category_id"), name = it.optString("category_name"))
        }
    }

    /** The films in one group. We keep the container extension: it's the file extension of the playable URL. */
    suspend fun movies(categoryId: String): List<IptvItem> = withContext(Dispatchers.IO) {
        (call("get_vod_streams", "&category_id=${enc(categoryId)}") as? JSONArray).orEmpty().mapObjects {
            IptvItem(
                id = it.optString("stream_id"),
                name = it.optString("name"),
                extension = it.optString("container_extension").ifBlank { "mp4" },
                poster = it.optString("stream_icon").takeIf { s -> s.startsWith("http") } ?: "",
            )
        }.filter { it.id.isNotBlank() }
    }

    /** The shows in one group. A series is not playable on its own: it opens into seasons and episodes, which is why `extension` is left at its default here and given per episode. */
    suspend fun seriesList(categoryId: String): List<IptvItem> = withContext(Dispatchers.IO) {
        (call("get_series", "&category_id=${enc(categoryId)}") as? JSONArray).orEmpty().mapObjects {
            IptvItem(
                id = it.optString("series_id"),
                name = it.optString("name"),
                poster = it.optString("cover").takeIf { s -> s.startsWith("http") } ?: "",
            )
        }.filter { it.id.isNotBlank() }
    }

    /** Everything on one shelf, every group, in one request. */
    suspend fun everything(kind: IptvKind): List<IptvHit> = withContext(Dispatchers.IO) {
        val action = when (kind) {
            IptvKind.Live -> "get_live_streams"
            IptvKind.Movies -> "get_vod_streams"
            IptvKind.Series -> "get_series"
        }
        // Its own request rather than call(): the body is read as a
        // stream instead of buffered whole, with a longer read timeout.
        val url = URL("${config.baseUrl}/player_api.php?username=${enc(config.username)}&password=${enc(config.password)}&action=$action")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = BIG_TIMEOUT_MS
        conn.setRequestProperty("User-Agent", USER_AGENT)
        try {
            if (conn.responseCode != 200) throw IptvException("Server replied ${conn.responseCode}")
            val result = ArrayList<IptvHit>()
            JsonReader(conn.inputStream.bufferedReader()).use { reader ->
                // Walks the array one entry at a time and keeps only the
                // fields used here, rather than building a JSONObject
                // per entry.
                if (reader.peek() != JsonToken.BEGIN_ARRAY) return@use
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    var id = ""; var name = ""; var icon = ""; var ext = ""; var cat = ""
                    var num = 0; var added = 0L
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "stream_id", "series_id" -> id = scalar(reader)
                            "name" -> name = scalar(reader)
                            "stream_icon", "cover" -> icon = scalar(reader).let { s -> if (s.startsWith("http")) s else "" }
                            "container_extension" -> ext = scalar(reader)
                            "category_id" -> cat = scalar(reader)
                            "num" -> num = scalar(reader).toIntOrNull() ?: 0
                            "added", "last_modified" -> scalar(reader).toLongOrNull()?.let { if (it > added) added = it }
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // Entries lacking an id or a name are dropped.
                    if (id.isNotBlank() && name.isNotBlank()) result.add(
                        IptvHit(kind, id, name.trim(), icon, ext.ifBlank { "mp4" }, cat, num, added)
                    )
                }
            }
            result
        } catch (e: IptvException) {
            throw e
        } catch (e: Exception) {
            throw IptvException("Couldn't search. Check that this PC is online.")
        } finally {
            // Runs on success and on every failure path.
            conn.disconnect()
        }
    }

    /** A JSON value as a string whatever type the provider filed it under: some ids and dates arrive as numbers, some as quoted strings. */
    private fun scalar(reader: JsonReader): String = when (reader.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        JsonToken.NULL -> { reader.nextNull(); "" }
        else -> { reader.skipValue(); "" }
    }

    /** Series covers found through info calls, by series id. Cached so asking again costs nothing. */
    private val covers = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** One show's poster. A second lookup on something we've already found costs no network at all. */
    suspend fun seriesCover(seriesId: String): String {
        // A cached cover returns without switching dispatcher or touching the network.
        covers[seriesId]?.let { return it }
        return withContext(Dispatchers.IO) {
            val info = (call("get_series_info", "&series_id=${enc(seriesId)}") as? JSONObject)
                ?.optJSONObject("info")
            // Tries 'cover', then backdrop_path, which may come as a
            // string or as an array, so either shape is taken.
            val cover = listOf("cover", "backdrop_path").asSequence().mapNotNull { key ->
                info?.optString(key)?.takeIf { it.startsWith("http") }
                    ?: info?.optJSONArray(key)?.optString(0)?.takeIf { it.startsWith("http") }
            }.firstOrNull() ?: ""
            // Only a found cover is cached, so a series with no cover is asked for again on every
            // call.
            if (cover.isNotEmpty()) covers[seriesId] = cover
            cover
        }
    }

    /** A film's or show's age rating, from its info call. Blank where none is on record. */
    fun certificate(series: Boolean, id: String): String {
        // Not suspend: the request blocks the calling thread.
        val info = if (series) call("get_series_info", "&series_id=${enc(id)}")
        else call("get_vod_info", "&vod_id=${enc(id)}")
        val root = info as? JSONObject ?: return ""
        val meta = root.optJSONObject("info")
        val data = root.optJSONObject("movie_data")
        // Looks in info, then movie_data, then the reply itself.
        for (obj in listOfNotNull(meta, data, root)) {
            for (key in listOf("age", "mpaa_rating", "mpaa", "certification", "age_rating", "rating_mpaa")) {
                val v = obj.optString(key).trim()
                // optString on a JSON null gives the word "null", so it is treated as absent.
                if (v.isNotEmpty() && v != "null") return v
            }
        }
        return ""
    }

    /** One film's detail from get_vod_info; null where the server sends none. */
    suspend fun movieInfo(vodId: String): IptvMovieInfo? = withContext(Dispatchers.IO) {
        val info = (call("get_vod_info", "&vod_id=${enc(vodId)}") as? JSONObject)
            ?.optJSONObject("info") ?: return@withContext null
        val date = firstText(info, "releasedate", "release_date", "year")
        val secs = info.optString("duration_secs").toLongOrNull()
        IptvMovieInfo(
            poster = firstText(info, "movie_image", "cover_big"),
            plot = firstText(info, "plot", "description"),
            year = Regex("(19|20)\\d{2}").find(date)?.value ?: "",
            rating = firstText(info, "rating"),
            duration = if (secs != null && secs > 0) "${secs / 3600}h ${(secs % 3600) / 60}m"
                       else firstText(info, "duration"),
            genre = firstText(info, "genre"),
            director = firstText(info, "director"),
            cast = firstText(info, "cast", "actors"),
        )
    }

    /** The first non-blank of several possible keys, trimmed. A JSON null reads back as the word 'null', which counts as blank. */
    private fun firstText(info: JSONObject, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k ->
            info.optString(k).trim().takeIf { it.isNotEmpty() && it != "null" }
        } ?: ""

    /** One show's episodes, ordered by season and then episode number. */
    suspend fun episodes(seriesId: String): List<IptvEpisode> = withContext(Dispatchers.IO) {
        val info = call("get_series_info", "&series_id=${enc(seriesId)}")
            as? JSONObject ?: return@withContext emptyList()
        val out = ArrayList<IptvEpisode>()
        // Keyed by season: {"1": [ ... ], "2": [ ... ]},
        // or sent as a plain array of seasons instead.
        val byKey = info.optJSONObject("episodes")
        // When episodes is an object, its seasons are added here and eps becomes null, so the
        // array loop below is skipped. A key that isn't a number files its episodes under season
        // 0.
        val eps = if (byKey != null) {
            byKey.keys().asSequence().forEach { key ->
                byKey.optJSONArray(key)?.let { addEpisodes(out, key.toIntOrNull() ?: 0, it) }
            }
            null
        } else {
            info.optJSONArray("episodes").orEmpty()
        }
        eps?.let {
            for (i in 0 until it.length()) {
                // Inside an array there is no key to read the season
                // off, so its position stands in for one.
                val season = it.optJSONArray(i)
                // Position 0 becomes season 1, position 1 becomes season 2, and so on.
                if (season != null) addEpisodes(out, i + 1, season)
            }
        }
        // Sorted at the end because the keys of a JSON object come back in no fixed order.
        out.sortedWith(compareBy({ it.season }, { it.number }))
    }

    /** Adds one season's episodes to `out`, dropping any without an id. */
    private fun addEpisodes(out: MutableList<IptvEpisode>, season: Int, eps: org.json.JSONArray) {
        eps.mapObjects {
            IptvEpisode(
                id = it.optString("id"),
                season = season,
                number = it.optInt("episode_num"),
                title = it.optString("title").ifBlank { "Episode ${it.optInt("episode_num")}" },
                extension = it.optString("container_extension").ifBlank { "mp4" },
            )
        }.filter { it.id.isNotBlank() }.let { out.addAll(it) }
    }

    /** The channels in one group. */
    suspend fun channels(categoryId: String): List<IptvChannel> = withContext(Dispatchers.IO) {
        (call("get_live_streams", "&category_id=${enc(categoryId)}") as? JSONArray).orEmpty().mapObjects {
            IptvChannel(
                id = it.optString("stream_id"),
                number = it.optInt("num"),
                name = it.optString("name"),
                logo = it.optString("stream_icon").takeIf { s -> s.startsWith("http") } ?: "",
            )
        }.filter { it.id.isNotBlank() }
    }

    /** What's on this channel. Asks get_simple_data_table first and falls back to get_short_epg, and hands back nothing rather than an error when neither has a guide. */
    suspend fun guide(channelId: String, limit: Int = 8): List<IptvProgramme> = withContext(Dispatchers.IO) {
        val simple = guideFrom("get_simple_data_table", "&stream_id=${enc(channelId)}")
        // limit only reaches the fallback request; the first request takes no limit.
        if (simple.isEmpty()) guideFrom("get_short_epg", "&stream_id=${enc(channelId)}&limit=$limit")
        else simple
    }

    private fun guideFrom(action: String, extra: String): List<IptvProgramme> {
        val listings = try {
            (call(action, extra) as? JSONObject)?.optJSONArray("epg_listings")
        } catch (e: Throwable) { null }
        return listings.orEmpty().mapObjects {
            // Entries without both timestamps are dropped; title and
            // description go through readable().
            val start = it.optString("start_timestamp").toLongOrNull()
            val end = it.optString("stop_timestamp").toLongOrNull()
            // A null here is dropped by mapObjects.
            if (start == null || end == null) null
            else IptvProgramme(
                title = readable(it.optString("title")),
                start = start, end = end,
                description = readable(it.optString("description")),
            )
        }.sortedBy { it.start }
    }

    /** Guide text arrives base64-encoded. Decode it, and show the raw string where the decode fails or isn't clean text rather than inventing nonsense. */
    private fun readable(raw: String): String {
        if (raw.isBlank()) return ""
        val decoded = runCatching {
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks,
            // so wrapped text still decodes. Any exception falls back to the raw string.
            String(Base64.getMimeDecoder().decode(raw), Charsets.UTF_8)
        }.getOrDefault(raw)
        // A U+FFFD means the bytes were not valid UTF-8, and a control character other than
        // newline, CR or tab means the decode produced binary. Either way the raw string is shown
        // instead.
        return (if (decoded.any { it == '\uFFFD' || (it.isISOControl() && it !in "\n\r\t") }) raw
        else decoded).trim()
    }

    /** The playable address of a film. */
    fun movieUrl(item: IptvItem) =
        "${config.baseUrl}/movie/${enc(config.username)}/${enc(config.password)}/${item.id}.${item.extension}"

    /**
     * Same shape as movieUrl, under /series/ and using the episode's own extension.
     */
    fun episodeUrl(episode: IptvEpisode) =
        "${config.baseUrl}/series/${enc(config.username)}/${enc(config.password)}/${episode.id}.${episode.extension}"

    /** The playable address of a channel: a free channel plays from its own `url`, the rest get the Xtream live one. */
    fun streamUrl(channel: IptvChannel, extension: String): String =
        if (channel.isFree) channel.url
        else "${config.baseUrl}/live/${enc(config.username)}/${enc(config.password)}/${channel.id}.$extension"

    /** One player_api.php round trip. `action` empty means no action at all, which is how the account check is asked. */
    private fun call(action: String, extra: String = ""): Any {
        // An empty action sends no action parameter at all, which is what checkAccount relies on.
        val a = if (action.isEmpty()) "" else "&action=$action"
        val url = URL("${config.baseUrl}/player_api.php?username=${enc(config.username)}&password=${enc(config.password)}$a$extra")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("User-Agent", USER_AGENT)
        try {
            // The status is checked before the body is read. This IptvException is rethrown
            // unchanged by the catch below.
            if (conn.responseCode != 200) throw IptvException("Server replied ${conn.responseCode}")
            val text = conn.inputStream.bufferedReader().readText().trim()
            // Lists come back as arrays, everything else as objects.
            return if (text.startsWith("[")) org.json.JSONArray(text) else JSONObject(text)
        } catch (e: IptvException) {
            throw e
        } catch (e: Exception) {
            throw IptvException("Couldn't reach the server. Check the address and that this PC is online.")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Form encoding in UTF-8, applied to every value put into a request or playable URL.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val TIMEOUT_MS = 15_000
        // Used only by everything(), whose whole-shelf reply can take far longer to arrive than a
        // single group's.
        private const val BIG_TIMEOUT_MS = 90_000
        const val USER_AGENT = "Mozilla/5.0 (Linux; Android 9) TVLauncher/0.1"
    }

}

/** A missing array as an empty one. */
private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

/** Maps each object in the array, skipping entries that aren't objects and null results. */
private fun <T : Any> JSONArray.mapObjects(transform: (JSONObject) -> T?): List<T> =
    (0 until length()).mapNotNull { optJSONObject(it)?.let(transform) }
