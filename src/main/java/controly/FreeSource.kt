package controly

/** One place Free TV channels come from: a community list by its id, or an own playlist as `own-<id>`. */
data class FreeSource(val id: String, val name: String)
