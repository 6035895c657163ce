/*
 * Finds this machine's public IPv4 address and sends it to whichever dynamic-DNS service the user
 * picked. publicIp asks several echo services in turn, while update looks up the provider with
 * ddnsProvider, rejects incomplete settings and then builds a provider-specific request. Every
 * request goes through get, which returns the status code and body instead of throwing on HTTP
 * errors; dyndns reads the shared word-style reply and basic builds the Authorization header. Both
 * public functions run on the IO dispatcher and report failure through their return value, and the
 * ids "cloudns" and "custom" have no branch of their own, so they reach update's generic-link
 * case.
 */
package controly

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates dynamic-DNS hostnames with this machine's public address.
 */
object Ddns {

    /**
     * Sent as the User-Agent header on every request made by get.
     */
    private val AGENT = "ControlyTV/1.0 (Windows)"

    /** Services that just echo back the caller's public address. */
    private val ipLookups = listOf(
        "https://api.ipify.org",
        "https://checkip.amazonaws.com",
        "https://icanhazip.com"
    )

    /** Our public IP as reported from outside, or null if no lookup worked. */
    suspend fun publicIp(): String? = withContext(Dispatchers.IO) {
        // Services are tried in list order, and the first valid answer is returned without
        // contacting the rest.
        for (url in ipLookups) {
            // Timeouts and connection errors are swallowed here so that the next service is tried;
            // an HTTP error status does not throw, and its error body simply fails the pattern
            // below.
            runCatching {
                val (_, body) = get(url, null)
                body.trim().takeIf { it.matches(Regex("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$")) }
            }.getOrNull()?.let { return@withContext it }
        }
        // Reached only when every lookup threw or returned text that is not a dotted address.
        null
    }

    /**
     * Push [ip] to the hostname the user configured. Returns (ok, message).
     */
    suspend fun update(config: DdnsConfig, ip: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            // An unknown provider id fails at once, before any network traffic.
            val p = ddnsProvider(config.provider)
                ?: return@withContext false to "Choose a hostname service."
            // Incomplete settings are rejected without contacting the service.
            if (!config.ready) return@withContext false to "Fill in everything for ${p.name}."

            // The trimmed host is used in URLs and messages; dyndns builds its message from the
            // untrimmed config.host.
            val host = config.host.trim()
            // Host and token values are form-encoded (a space becomes "+"), while ip is inserted
            // into URLs exactly as the caller passed it.
            val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }

            // Exceptions thrown by get inside any branch are turned into a failure message that
            // carries the provider's display name.
            try {
                when (config.provider) {

                    // No-IP and Dynu share the DynDNS update protocol.
                    "noip" -> dyndns(
                        "https://dynupdate.no-ip.com/nic/update?hostname=${enc(host)}&myip=$ip",
                        config
                    )
                    "dynu" -> dyndns(
                        "https://api.dynu.com/nic/update?hostname=${enc(host)}&myip=$ip",
                        config
                    )

                    // FreeDNS: the secret is the update token query string.
                    "freedns" -> {
                        // Removing a leading "?" makes a pasted "?abc" and a bare "abc" produce
                        // the same query; the token is not encoded because it is already a query
                        // string.
                        val token = config.secret.trim().removePrefix("?")
                        val body = get("https://freedns.afraid.org/dynamic/update.php?$token&address=$ip", null).second
                        // Matching ignores case, and an unchanged address also counts as success.
                        val ok = body.contains("Updated", true) || body.contains("has not changed", true)
                        ok to (if (ok) "Updated $host to $ip." else "FreeDNS said: ${body.trim().take(120)}")
                    }

                    // DuckDNS wants the subdomain without the .duckdns.org part.
                    "duckdns" -> {
                        // "myhome.duckdns.org" becomes "myhome", while a name without that suffix
                        // passes through unchanged.
                        val domain = host.removeSuffix(".duckdns.org")
                        val body = get("https://www.duckdns.org/update?domains=${enc(domain)}&token=${enc(config.secret)}&ip=$ip", null).second
                        // Only the body decides the result, and the status code is ignored.
                        val ok = body.trim().startsWith("OK")
                        ok to (if (ok) "Updated $host to $ip." else "DuckDNS refused it. Check the name and token.")
                    }

                    // deSEC: basic auth, hostname as the basic-auth user.
                    "desec" -> {
                        val (code, body) = get(
                            "https://update.dedyn.io/?hostname=${enc(host)}&myip=$ip",
                            basic(host, config.secret)
                        )
                        // ok needs both status 200 and a body beginning with "good".
                        val ok = code == 200 && body.startsWith("good")
                        ok to (if (code == 200) "Updated $host to $ip."
                               else "deSEC said: ${body.trim().ifBlank { "error $code" }}")
                    }

                    // Dynv6: token in the query string.
                    "dynv6" -> {
                        // The address is sent as the ipv4 parameter.
                        val body = get("https://dynv6.com/api/update?hostname=${enc(host)}&token=${enc(config.secret)}&ipv4=$ip", null).second
                        val ok = body.contains("updated", true) || body.contains("unchanged", true)
                        ok to (if (ok) "Updated $host to $ip." else "Dynv6 said: ${body.trim().take(120)}")
                    }

                    // Anything else: the secret is the provider's update link,
                    // with {ip} and {host} placeholders filled in here.
                    else -> {
                        val url = config.secret.trim().replace("{ip}", ip).replace("{host}", enc(host))
                        // Only the first four characters are checked.
                        if (!url.startsWith("http")) {
                            return@withContext false to "The update address must start with http:// or https://."
                        }
                        val code = get(url, null).first
                        // Success depends only on a 2xx status, and the body is ignored.
                        val ok = code in 200..299
                        ok to (if (ok) "Updated $host to $ip." else "The service answered with error $code.")
                    }
                }
            } catch (e: Exception) {
                // An exception with no message is reported as "no reply".
                false to "Couldn't reach ${p.name}: ${e.message ?: "no reply"}"
            }
        }

    /** Classic DynDNS protocol: the service replies with a word, not a status code. */
    private fun dyndns(url: String, config: DdnsConfig): Pair<Boolean, String> {
        // The status code is discarded because this protocol signals its result in the body text.
        val (_, body) = get(url, basic(config.user, config.secret))
        val word = body.trim().substringBefore(' ').lowercase()
        return when (word) {
            "good", "nochg" -> true to "Updated ${config.host} (${body.trim()})."
            "badauth" -> false to "Wrong username or password."
            "nohost" -> false to "That hostname isn't on your account."
            "abuse" -> false to "The service blocked this for too many updates. Try again later."
            else -> false to "The service said: ${body.trim().take(120).ifBlank { "nothing" }}"
        }
    }

    /**
     * HTTP Basic credentials are UTF-8 bytes of "user:secret" in Base64, so "a" and "b" give
     * "Basic YTpi".
     */
    private fun basic(user: String, secret: String): String {
        val raw = "$user:$secret".toByteArray(Charsets.UTF_8)
        return "Basic " + Base64.getEncoder().encodeToString(raw)
    }

    /**
     * Returns the status code and body text; 4xx and 5xx replies come back as values, and only
     * network failures throw.
     */
    private fun get(url: String, authorization: String?): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", AGENT)
            if (authorization != null) conn.setRequestProperty("Authorization", authorization)
            // Reading responseCode is what sends the request and waits for the reply.
            val code = conn.responseCode
            // For error statuses inputStream would throw, so the error body is read instead; a
            // null stream gives an empty body.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText) ?: ""
            return code to body
        } finally {
            // Runs even when an exception propagates to the caller, so the connection is always
            // released.
            conn.disconnect()
        }
    }
}

/**
 * The dynamic-DNS providers Controly knows about. Each is told what kind of thing to fill in —
 * some need a login and a password, others only a token or an update address.
 */
val ddnsProviders = listOf(
    DdnsProvider(
        id = "noip",
        name = "No-IP",
        hostHint = "myhome.ddns.net",
        userLabel = "Username (or DDNS key username)",
        secretLabel = "Password (or DDNS key password)",
        site = "noip.com",
    ),
    DdnsProvider(
        id = "duckdns",
        name = "DuckDNS",
        hostHint = "myhome.duckdns.org",
        userLabel = null,
        secretLabel = "Token",
        site = "duckdns.org",
    ),
    DdnsProvider(
        id = "dynu",
        name = "Dynu",
        hostHint = "myhome.dynu.net",
        userLabel = "Username",
        secretLabel = "Password (or IP update password)",
        site = "dynu.com",
    ),
    DdnsProvider(
        id = "freedns",
        name = "FreeDNS (afraid.org)",
        hostHint = "myhome.mooo.com",
        userLabel = null,
        secretLabel = "Update token (the code after the ? in the Direct URL)",
        site = "freedns.afraid.org",
    ),
    DdnsProvider(
        id = "cloudns",
        name = "ClouDNS",
        hostHint = "myhome.cloudns.net",
        userLabel = null,
        secretLabel = "Dynamic URL (copy it from the ClouDNS dashboard)",
        site = "cloudns.net",
        secretIsUrl = true,
    ),
    DdnsProvider(
        id = "desec",
        name = "deSEC",
        hostHint = "myhome.dedyn.io",
        userLabel = null,
        secretLabel = "Token",
        site = "desec.io",
    ),
    DdnsProvider(
        id = "dynv6",
        name = "Dynv6",
        hostHint = "myhome.dynv6.net",
        userLabel = null,
        secretLabel = "Token",
        site = "dynv6.com",
    ),
    DdnsProvider(
        id = "custom",
        name = "Other (my own update address)",
        hostHint = "myhome.example.com",
        userLabel = null,
        secretLabel = "Update address. Put {ip} and {host} where they go",
        site = "",
        secretIsUrl = true,
    ),
)

/**
 * A linear search by id that returns null for an unknown id, or the first match if an id is
 * repeated.
 */
fun ddnsProvider(id: String): DdnsProvider? = ddnsProviders.find { it.id == id }
