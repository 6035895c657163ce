package controly

/** A host, its name and the folders it shares. */
data class Sharer(val host: String, val name: String, val folders: List<String>?)
