package controly

/**
 * IPTV server credentials.
 */
data class IptvConfig(
    val server: String = "",
    val username: String = "",
    val password: String = "",
) {
    /**
     * Whitespace-only values count as missing, so such a config is incomplete.
     */
    val isComplete: Boolean
        get() = server.isNotBlank() && username.isNotBlank() && password.isNotBlank()

    /** Normalized base URL: trimmed, trailing slash removed, scheme added. */
    val baseUrl: String
        get() {
            val trimmed = server.trim().trimEnd('/')
            return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                trimmed
            } else {
                "http://$trimmed"
            }
        }
}
