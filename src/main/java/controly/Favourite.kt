package controly

/**
 * A channel the viewer has starred, identified by its [kind] and [id], with the name and
 * [logo] stored alongside it.
 */
data class Favourite(
    val kind: IptvKind,
    val id: String,
    val name: String,
    val logo: String = "",
    val extension: String = "mp4",
) {
    /** Namespaced by kind, so the same id under different kinds gives different keys. */
    val key: String get() = "${kind.name}:$id"
}
