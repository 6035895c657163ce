package controly

/** A window that has been seen: its [id] and the [program] it belongs to. */
data class SeenWindow(val id: Long, val program: Long)
