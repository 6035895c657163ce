package controly

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Turns the plugs into text and back again. Unreadable text means
 *  no plugs, never a crash. */
fun tapoToJson(config: TapoConfig, withPassword: Boolean = true): String {
    val obj = JSONObject().put("e", config.email)
    // Leaving the password out drops the "p" key, so reading the text back gives an empty
    // password.
    if (withPassword) obj.put("p", config.password)
    val list = config.devices.map {
        JSONObject().put("i", it.id).put("n", it.name).put("h", it.host)
    }
    return obj.put("d", JSONArray(list)).toString()
}

fun tapoFromJson(text: String): TapoConfig = runCatching {
    val root = JSONObject(text)
    val arr = root.optJSONArray("d") ?: JSONArray()
    val devices = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val host = o.optString("h").trim()
        if (host.isEmpty()) null // plugs without an address are skipped
        else TapoDevice(
            id = o.optString("i").ifBlank { UUID.randomUUID().toString() },
            name = o.optString("n").trim().ifBlank { host }.take(40),
            host = host,
        )
    }
    TapoConfig(root.optString("e"), root.optString("p"), devices)
}.getOrDefault(TapoConfig())
