package controly

import org.json.JSONObject

/**
 * Everything the Dynamic DNS job needs, saved as a single JSON string.
 *
 *   enabled  - run the update at all
 *   provider - the id of the dynamic-DNS service (see [DdnsProvider])
 *   host     - the dynamic name, e.g. myhome.ddns.net
 *   user     - the login, if the service wants one
 *   secret   - the password / token
 *   lastIp   - the address last sent to the service
 *   lastTime - when that was done
 *   upnp     - also use UPnP
 */
data class DdnsConfig(
    val enabled: Boolean = false,
    val provider: String = "noip",
    val host: String = "",
    val user: String = "",
    val secret: String = "",
    val lastIp: String = "",
    val lastTime: Long = 0L,
    val upnp: Boolean = false,
) {
    /** True when the provider is known and every field it needs is filled in. */
    val ready: Boolean get() {
        // An unknown provider id, such as a saved one no longer listed, is never ready.
        val p = ddnsProvider(provider) ?: return false
        // The user field counts only when the provider has a username label: DuckDNS is ready with
        // host and token, but No-IP also needs a user.
        return host.isNotBlank() && secret.isNotBlank() && (p.userLabel == null || user.isNotBlank())
    }

    /** Flatten to a small JSON object. */
    fun toJson(): String = JSONObject()
        .put("on", enabled)
        .put("p", provider)
        .put("h", host)
        .put("u", user)
        .put("s", secret)
        .put("ip", lastIp)
        .put("t", lastTime)
        .put("up", upnp)
        .toString()

    companion object {
        /** Rebuild from the JSON written by [toJson]. Missing fields read as "off" / empty. */
        fun fromJson(text: String): DdnsConfig = runCatching {
            // Malformed text throws here; runCatching then returns the all-default config, which
            // is disabled.
            val o = JSONObject(text)
            // Absent keys give empty strings, zero time and false flags.
            DdnsConfig(
                enabled = o.optBoolean("on"),
                provider = o.optString("p", "noip"),
                host = o.optString("h"),
                user = o.optString("u"),
                secret = o.optString("s"),
                lastIp = o.optString("ip"),
                lastTime = o.optLong("t"),
                upnp = o.optBoolean("up"),
            )
        }.getOrDefault(DdnsConfig())
    }
}
