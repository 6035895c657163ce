package controly

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home Assistant's REST API: the states of things, and the services that switch
 * them. Every failure comes out as an [HaException] said plain.
 */
object HomeAssistant {

    /** The picked things, in the order picked. One HA no longer has reads as not answering. */
    fun picked(config: HaConfig): List<HaEntity> {
        if (config.picked.isEmpty()) return emptyList()
        val all = everything(config).associateBy { it.id }
        return config.picked.mapNotNull { pick ->
            val domain = HaEntity.domainOf(pick.id) ?: return@mapNotNull null
            all[pick.id] ?: HaEntity(pick.id, pick.name, domain, "unavailable", null, "")
        }
    }

    /** Everything HA reports that may be shown at all. */
    fun everything(config: HaConfig): List<HaEntity> {
        val states = try {
            JSONArray(call(config, Request.Builder().url("${config.url}/api/states").get()))
        } catch (e: org.json.JSONException) {
            throw HaException("Home Assistant gave an answer this PC doesn't understand.")
        }
        return (0 until states.length()).mapNotNull { i ->
            val o = states.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("entity_id")
            val domain = HaEntity.domainOf(id) ?: return@mapNotNull null
            val attributes = o.optJSONObject("attributes") ?: JSONObject()
            HaEntity(
                id = id,
                name = attributes.optString("friendly_name").ifBlank { id }.take(80),
                domain = domain,
                state = o.optString("state"),
                // HA counts brightness 0-255; here it is a percentage, as everywhere else.
                brightness = if (attributes.has("brightness") && !attributes.isNull("brightness"))
                    (attributes.optInt("brightness") * 100 + 127) / 255 else null,
                unit = attributes.optString("unit_of_measurement"),
            )
        }
    }

    /**
     * Switches [id] on or off, or runs it when it is a scene or script. A light
     * switched on takes [brightness] as a percentage.
     */
    fun set(config: HaConfig, id: String, on: Boolean, brightness: Int? = null) {
        val domain = HaEntity.domainOf(id)
        // Sensors are only watched; anything else isn't ours to touch.
        if (domain == null || (domain !in HaEntity.SWITCHED && domain != "scene" && domain != "script")) {
            throw HaException("That can't be switched from here.")
        }
        val runs = domain == "scene" || domain == "script"
        val service = if (runs || on) "turn_on" else "turn_off"
        val body = JSONObject().put("entity_id", id)
        if (domain == "light" && on && brightness != null) body.put("brightness_pct", brightness.coerceIn(1, 100))
        call(config, Request.Builder().url("${config.url}/api/services/$domain/$service")
            .post(body.toString().toRequestBody("application/json".toMediaType())))
    }

    private fun call(config: HaConfig, request: Request.Builder): String {
        if (!config.connected) throw HaException("Home Assistant isn't set up yet.")
        try {
            http.newCall(request.header("Authorization", "Bearer ${config.token}").build()).execute().use { r ->
                when {
                    r.code == 401 || r.code == 403 ->
                        throw HaException("Home Assistant refused the access token. Make a new one in your profile.")
                    !r.isSuccessful -> throw HaException("Home Assistant said no (${r.code}).")
                }
                return r.body.string()
            }
        } catch (e: IOException) {
            throw HaException("Couldn't reach Home Assistant at ${config.url}.")
        } catch (e: IllegalArgumentException) {
            throw HaException("Home Assistant's address isn't usable.")
        }
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}
