package controly

import java.util.concurrent.Executors

/**
 * Cinema mode - dims the chosen lights once and puts back exactly what it touched on [restore].
 * The light work goes through [run], by default a single daemon thread, so a slow or hanging light
 * never blocks the caller.
 */
class CinemaDimmer(
    private val run: (() -> Unit) -> Unit =
        Executors.newSingleThreadExecutor { r -> Thread(r, "cinema-lights").apply { isDaemon = true } }
            .let { executor -> { job -> executor.execute { job() } } },
) {

    /** Are the chosen lights currently dimmed for the film? */
    @Volatile
    var dark: Boolean = false
        private set

    // Closures that write back the value each touched light had.
    private val putBack = mutableListOf<() -> Unit>()

    /**
     * Dim [members] to [level] and remember enough to put each touched light back exactly.
     * Does nothing while already dark.
     *
     * @param said receives the per-light lines joined with spaces, and whether every light was
     *  actually dimmed. The default ignores it.
     */
    fun dim(
        members: List<PhoneItem>,
        level: Int,
        read: (PhoneItem) -> LightNow,
        write: (PhoneItem, Int) -> Unit,
        said: (String, Boolean) -> Unit = { _, _ -> },
    ) {
        if (dark) return // already dimmed for this film, ignore repeated ticks
        if (members.isEmpty()) return // nothing to dim, dark stays false
        // This is set before the job runs, so repeat ticks are ignored while lights are still
        // being worked. It stays true even if every light fails.
        dark = true // flip only after the checks above
        run {
            var allSucceeded = true
            val lines = members.map { light ->
                val line = try {
                    attempt(read, light, level, write)
                } catch (_: Throwable) {
                    // One retry before reporting the light as unreachable.
                    runCatching { attempt(read, light, level, write) }
                        .getOrElse { e -> "${light.name} didn't answer: ${e.message?.take(80) ?: e.javaClass.simpleName}" }
                }
                // Success is judged from the line text, so a retry that dims still counts.
                if (!line.endsWith("dimmed to $level%.")) allSucceeded = false // unchanged, off, or failed is not a dim
                line
            }
            said(lines.joinToString(" "), allSucceeded)
        }
    }

    /** Put back every light we touched, each to its captured value. Does nothing unless dark. */
    fun restore() {
        if (!dark) return
        // This is cleared before the queued job runs. The default runner still orders a later dim
        // after this put-back.
        dark = false
        run {
            for (undo in putBack) runCatching { undo() } // best-effort per light, one failure never strands the rest
            putBack.clear()
        }
    }

    /** Dims ONE light. Reads the light first, so a read that throws throws BEFORE any write.
     *  Returns the spoken line. */
    private fun attempt(
        read: (PhoneItem) -> LightNow,
        light: PhoneItem,
        level: Int,
        write: (PhoneItem, Int) -> Unit,
    ): String {
        val now = read(light)
        val low = now.brightness
        return when {
            !now.on -> "${light.name} is off, so it was left off." // never turn on a light the user had off
            low == null -> "${light.name} can't be dimmed." // an on/off-only light, nothing written
            low <= level -> "${light.name} is already at $low%." // already at or below the target, nothing written
            else -> {
                write(light, level)
                // This is added only after write returns, so a throwing write leaves nothing to
                // undo. A light at 60% goes back to 60.
                putBack.add { write(light, low) }
                "${light.name} dimmed to $level%."
            }
        }
    }
}
