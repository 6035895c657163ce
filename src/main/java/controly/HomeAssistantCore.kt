package controly

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/*
 * Settings and actions for a Home Assistant on your own network, reached with
 * a long-lived access token. The token itself is never put into the JSON
 * built here.
 */

/** Explanation sent along with the Home Assistant settings. */
const val HA_NOTE = "Home Assistant is your own smart home hub. Enter its address and a long-lived access token, which you make in Home Assistant under your profile. Only the things you pick are shown. Locks, alarms and garage or door covers are never included. A switch, scene or script does whatever you set it up to do, so only pick ones that are safe for everyone who can use them."

/** True if the host is a loopback, private or link-local address or a local network name. */
private fun isHomeHost(host: String): Boolean {
    // URI.getHost keeps IPv6 addresses in brackets, so they are stripped before matching.
    val h = host.lowercase(Locale.ROOT).removeSurrounding("[", "]")
    val v4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""").matchEntire(h)
    if (v4 != null) {
        val a = v4.groupValues.drop(1).map { it.toInt() }
        return a[0] == 10 ||
            a[0] == 127 ||
            (a[0] == 192 && a[1] == 168) ||
            (a[0] == 172 && a[1] in 16..31) ||
            (a[0] == 169 && a[1] == 254)
    }
    if (':' in h) {
        // fe80: is link-local; addresses starting fd or fc are unique local.
        return h == "::1" || h.startsWith("fe80:") || h.startsWith("fd") || h.startsWith("fc")
    }
    // A name with no dot is a single-label hostname, which only resolves on
    // the local network.
    return '.' !in h || h.endsWith(".local") || h.endsWith(".lan") ||
        h.endsWith(".home") || h.endsWith(".home.arpa")
}

/** Clean and check the address you typed. Returns the address to keep, or null. */
fun cleanHaAddress(text: String): String? {
    // Trailing slashes are dropped so a typed "host:8123/" has an empty path and passes the path
    // check below.
    var u = text.trim().trimEnd('/')
    if (u.isEmpty() || u.length > 200) return null
    if (u.any { it.isWhitespace() || it < ' ' }) return null
    // Without a scheme, URI would read "host:8123" as scheme "host". Bare addresses default to
    // http, which is then limited to home hosts.
    if ("://" !in u) u = "http://$u"
    val uri = runCatching { URI(u) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    val host = uri.host ?: return null
    if (scheme != "http" && scheme != "https") return null
    if (uri.userInfo != null || uri.query != null || uri.fragment != null) return null
    if (!uri.path.isNullOrEmpty()) return null
    // Plain http is only accepted for hosts on the home network, so the token
    // is not sent in the clear across the open internet.
    if (scheme == "http" && !isHomeHost(host)) return null
    return scheme + "://" + host.lowercase(Locale.ROOT) + if (uri.port > 0) ":${uri.port}" else ""
}

/** What the page is shown, never including the token itself. */
fun haSettingsJson(config: HaConfig): JSONObject = JSONObject()
    .put("url", config.url)
    .put("hasToken", config.token.isNotEmpty())
    .put("note", HA_NOTE)
    .put("picked", JSONArray(config.picked.map { JSONObject().put("id", it.id).put("name", it.name) }))

private fun haEntityJson(e: HaEntity, picked: Boolean) = JSONObject()
    .put("id", e.id)
    .put("name", e.name)
    .put("kind", HaEntity.kindName(e.domain))
    .put("icon", e.icon)
    .put("shown", e.shown)
    .put("picked", picked)
    .put("on", e.isOn)
    .put("switches", e.switches)
    .put("runs", e.runs)
    .put("dims", e.dims)
    .put("brightness", e.brightness ?: -1)
    .put("available", e.available)

/** The picked things, or everything, at most 3000 of them. */
fun haListJson(config: HaConfig, onlyPicked: Boolean): JSONObject {
    val chosen = config.picked.map { it.id }.toSet()
    val items = if (onlyPicked) HomeAssistant.picked(config) else HomeAssistant.everything(config)
    return JSONObject().put("items", JSONArray(items.take(3000).map { haEntityJson(it, it.id in chosen) }))
}

/**
 * Update what is shown to the chosen ids that exist, keeping at most 60.
 */
fun haPick(config: HaConfig, ids: List<String>): HaConfig {
    val all = HomeAssistant.everything(config).associateBy { it.id }
    // Duplicates are removed before the 60 limit is checked, and ids that no longer exist are
    // dropped without an error.
    val valid = ids.distinct().filter { it in all }
    if (valid.size > 60) throw HaException("Pick 60 things or fewer.")
    // The name is copied at pick time, so a later rename is not reflected here.
    return config.copy(picked = valid.map { HaPick(it, all.getValue(it).name) })
}

/**
 * Apply one button press. Returns the updated config, or null when it is
 * unchanged, and the text to show. A refused or broken action throws
 * HaException.
 */
fun haChange(config: HaConfig, body: JSONObject): Pair<HaConfig?, String> = when (body.optString("do")) {
    "save" -> {
        val url = cleanHaAddress(body.optString("url"))
            ?: throw HaException("Enter an address on your home network, such as http://homeassistant.local:8123, or one starting https://")
        val fresh = body.optString("token").take(600)
        val next = config.withLogin(url, fresh)
        // This checks the token of the merged config, not the typed text.
        if (next.token.isEmpty()) throw HaException("Enter the access token for that address.")
        val count = HomeAssistant.everything(next).size
        next to "Connected. There are $count things to pick from."
    }
    "pick" -> {
        // optString gives "" for a non-string entry, and haPick then drops it as unknown.
        val ids = body.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        val next = haPick(config, ids)
        next to "Saved: ${next.picked.size} shown."
    }
    "set" -> {
        val id = body.optString("id")
        // Brightness is passed only when the key is present. optInt gives 0 for a non-numeric
        // value.
        HomeAssistant.set(config, id, body.optBoolean("on"), if (body.has("brightness")) body.optInt("brightness") else null)
        null to "Done."
    }
    "forget" -> HaConfig() to "Home Assistant has been removed."
    else -> throw HaException("No such button.")
}
