package controly

/** A video streaming service. */
class StreamingService(
    val id: String, val name: String, val icon: String,
    val free: Boolean, val website: String,
    /** Android package names of the service's apps. */
    val packages: List<String>,
) {
    /**
     * Built from free and name, e.g. a paid service named "X" reads "Needs a subscription with X".
     */
    val cost: String get() = if (free) "Free to watch" else "Needs a subscription with $name"
}
