package controly

/** One group on an IPTV shelf ('BBC', 'Sky Sports', …): the provider's id and its shown name. */
data class IptvCategory(val id: String, val name: String)
