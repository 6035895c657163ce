package controly

import org.json.JSONArray
import org.json.JSONObject

/**
 * What you connect. The token is a long-lived access token you mint in
 * the HA profile and paste once.
 */
data class HaConfig(
    val url: String = "",
    val token: String = "",
    val picked: List<HaPick> = emptyList(),
) {
    val connected: Boolean get() = url.isNotBlank() && token.isNotBlank()
    /**
     * A config with an address and token but no picks is connected but not ready.
     */
    val ready: Boolean get() = connected && picked.isNotEmpty()

    /**
     * A fresh sign-in.
     *
     * Same address means the same lights, and same address with no new token
     * means the old sign-in still stands. A different address is someone else's
     * house.
     */
    fun withLogin(address: String, newToken: String): HaConfig {
        val sameHouse = address == url
        // A blank token keeps the old one only at the same address. A new address with no token
        // leaves it empty, so connected turns false. Addresses are compared exactly as given.
        val token = newToken.trim().ifEmpty { if (sameHouse) this.token else "" }
        // Someone else's house cannot inherit our picks.
        val carried = if (sameHouse) picked else emptyList()
        return HaConfig(address, token, carried)
    }

    /**
     * This config, restored, laid over the one already kept here.
     *
     * A restored config without an address gives way entirely. One that lost its
     * token takes the one already kept here when it is the same address.
     */
    fun restoredOver(here: HaConfig): HaConfig = when {
        url.isEmpty() -> here
        token.isEmpty() && url == here.url -> copy(token = here.token)
        else -> this
    }

    /**
     * With withToken false, "t" is left out and from() reads the token as empty. restoredOver can
     * then refill it.
     */
    fun toJson(withToken: Boolean = true): JSONObject = JSONObject()
        .put("u", url).apply { if (withToken) put("t", token) }
        .put("p", JSONArray(picked.map { JSONObject().put("i", it.id).put("n", it.name) }))

    companion object {
        const val MAX_PICKS = 60

        fun from(o: JSONObject?): HaConfig {
            if (o == null) return HaConfig()
            // If the address fails cleanHaAddress, the whole config is dropped, picks included.
            val url = cleanHaAddress(o.optString("u")) ?: return HaConfig()
            val arr = o.optJSONArray("p") ?: JSONArray()
            val picks = (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it)?.let { p ->
                    HaPick(p.optString("i"), p.optString("n").take(80))
                } }
                .filter { HaEntity.domainOf(it.id) != null }
            // Duplicates go before the cap, so up to MAX_PICKS distinct ids survive. The first
            // copy of an id wins.
            return HaConfig(url, o.optString("t").take(600), picks.distinctBy { it.id }.take(MAX_PICKS))
        }
    }
}
