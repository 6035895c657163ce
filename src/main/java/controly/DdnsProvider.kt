package controly

/** Describes one dynamic-DNS service: what to call it and what it needs. */
data class DdnsProvider(
    val id: String,
    val name: String,
    /** Example of the dynamic name to register, shown as the field's hint. */
    val hostHint: String,
    /** Label for the username field, or null if this provider has no username. */
    val userLabel: String?,
    /** Label for the main secret (password, token or full update URL). */
    val secretLabel: String,
    /** The provider's own site. */
    val site: String,
    /** The "secret" is a full update address, not a token or password. */
    val secretIsUrl: Boolean = false,
)
