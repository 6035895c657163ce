package controly

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONObject

/**
 * Remote access settings, saved as JSON with their secrets passed through a
 * lock function.
 */
@StabilityInferred(parameters = 1)
data class RemoteConfig(
    val enabled: Boolean = false,
    val ddns: DdnsConfig = DdnsConfig(),
    val staging: Boolean = false,
    /** When a certificate was last tried. */
    val lastCertificateTry: Long = 0,
    /** TOTP shared secret; empty until two-step sign-in is set up. */
    val totpSecret: String = "",
    /** TOTP secret not yet confirmed. */
    val totpPending: String = "",
    val totpLast: Long = 0,
    /** Port of the outside page; [from] only accepts 1024..65535. */
    val port: Int = SECURE_PORT
) {
    /**
     * The host is trimmed and lowercased, so stored spacing or capitals don't matter.
     */
    val host: String get() = ddns.host.trim().lowercase()

    /**
     * A pending secret alone doesn't count; only a confirmed one does.
     */
    val twoStepSetUp: Boolean get() = totpSecret.isNotEmpty()

    fun toJson(lock: (String) -> String): JSONObject = JSONObject()
        .put("on", enabled)
        .put("staging", staging)
        .put("tried", lastCertificateTry)
        .put("port", port)
        .put("ddns", JSONObject(ddns.copy(secret = "").toJson()).put("locked", lock(ddns.secret)))
        .put("totp", lock(totpSecret))
        .put("pending", lock(totpPending))
        .put("totpLast", totpLast)

    companion object {
        /** Default [port]. */
        const val SECURE_PORT = 8443

        fun from(o: JSONObject?, unlock: (String) -> String): RemoteConfig {
            // A missing object gives all defaults.
            if (o == null) return RemoteConfig()
            val dns = o.optJSONObject("ddns") ?: JSONObject()
            return RemoteConfig(
                enabled = o.optBoolean("on"),
                ddns = DdnsConfig.fromJson(dns.toString()).copy(secret = unlock(dns.optString("locked"))),
                staging = o.optBoolean("staging"),
                lastCertificateTry = o.optLong("tried"),
                totpSecret = unlock(o.optString("totp")),
                totpPending = unlock(o.optString("pending")),
                totpLast = o.optLong("totpLast"),
                port = o.optInt("port", SECURE_PORT).takeIf { it in 1024..65535 } ?: SECURE_PORT
            )
        }
    }
}
