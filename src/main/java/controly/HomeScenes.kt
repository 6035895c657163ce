package controly

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Scenes tile's list, stored as a single JSON string.
 * A scene is a name, what should switch on (some lights, some addresses to call, a sound
 * volume), and optionally one page to jump to.
 * A list that cannot be read comes back empty.
 */

/** Keep at most this many scenes, so the tile never grows without bound. */
private const val MAX_SCENES = 10

object HomeScenes {

    /**
     * One unreadable entry, such as a non-object or one without "i", empties the whole list,
     * because runCatching wraps the entire map. Missing optional keys take defaults: icon 🎬,
     * brightness 0, volume -1.
     */
    fun parse(text: String): List<HomeScene> = runCatching {
        val array = JSONArray(text)
        (0 until array.length()).map { index ->
            val obj = array.getJSONObject(index)
            HomeScene(
                id = obj.getString("i"),
                name = obj.optString("n"),
                icon = obj.optString("c", "🎬"),
                lights = obj.optString("l"),
                brightness = obj.optInt("b", 0),
                volume = obj.optInt("v", -1),
                urls = obj.optJSONArray("u")?.let { list ->
                    (0 until list.length()).map { i -> list.optString(i) }
                } ?: emptyList(),
                goTo = obj.optString("g"),
            )
        }
    }.getOrElse { emptyList() }

    /**
     * Keys must match the single letters parse reads, or a value reads back as its default. Values
     * are written unchecked; the limits live in clean.
     */
    fun toJson(list: List<HomeScene>): String = JSONArray(list.map { scene ->
        JSONObject()
            .put("i", scene.id)
            .put("n", scene.name)
            .put("c", scene.icon)
            .put("l", scene.lights)
            .put("b", scene.brightness)
            .put("v", scene.volume)
            .put("u", JSONArray(scene.urls))
            .put("g", scene.goTo)
    }).toString()

    /** Tidy the list before it is saved: drop unnamed scenes and cap the count. */
    fun clean(list: List<HomeScene>): List<HomeScene> = list
        .filter { it.name.isNotBlank() }
        .map { scene ->
            scene.copy(
                id = scene.id.ifBlank { UUID.randomUUID().toString() },
                name = scene.name.trim().take(24),
                icon = scene.icon.trim().take(4).ifEmpty { "🎬" },
                lights = scene.lights.takeIf { it == "on" || it == "off" }.orEmpty(),
                brightness = scene.brightness.coerceIn(0, 100),
                volume = scene.volume.coerceIn(-1, 100),
                // Keep only addresses we would actually be willing to call.
                urls = scene.urls.map { it.trim() }.filter { callableAddress(it) }
                    .map { it.take(1000) }.take(5),
                goTo = scene.goTo.take(20),
            )
        }
        .take(MAX_SCENES)

}
