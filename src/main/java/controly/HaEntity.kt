package controly

/**
 * One thing in your home as Home Assistant reported it.
 *
 * Only the domains listed here are ever shown or switched.
 */
data class HaEntity(
    val id: String,
    val name: String,
    val domain: String,
    val state: String,
    val brightness: Int?,
    val unit: String,
) {
    val switches: Boolean get() = domain in SWITCHED
    val runs: Boolean get() = domain == "scene" || domain == "script"
    val isOn: Boolean get() = state == "on"
    val dims: Boolean get() = domain == "light" && brightness != null

    /**
     * Whether HA was willing to say where this thing is right now.
     *
     * A thing that has gone quiet is not on and it is not off. Scenes and
     * scripts have no state worth asking about, so they always count.
     */
    val available: Boolean get() = state != "unavailable" && state != "unknown" || runs

    /** What the States screen shows, since "on" and "0.42 kWh" mean very different things. */
    val shown: String get() = when {
        // This is checked first so a silent switch never reads as "Off".
        !available -> "Not answering"
        runs -> "Press to run"
        // A brightness of 0 or null falls through to plain "On".
        switches && isOn && brightness != null && brightness > 0 -> "On, $brightness%"
        switches -> if (isOn) "On" else "Off"
        domain == "binary_sensor" -> if (isOn) "On" else "Off"
        else -> "$state $unit".trim()
    }

    val icon: String get() = when (domain) {
        "light" -> "💡"
        "switch", "input_boolean" -> "🔌"
        "fan" -> "🌀"
        "scene" -> "🎬"
        "script" -> "▶️"
        else -> "📟"
    }

    companion object {
        /**
         * What we will switch. Climate, covers, alarms and locks are not in this
         * set.
         */
        val SWITCHED = setOf("light", "switch", "input_boolean", "fan")

        /**
         * What the States screen will even show you.
         *
         * Sensors join the switchable ones here and never there: you can watch a
         * number go up and not make anything.
         */
        private val SHOWN = SWITCHED + setOf("scene", "script", "sensor", "binary_sensor")

        /** Names a domain for people who had not heard anyone say it before. */
        fun kindName(domain: String): String = when (domain) {
            "light" -> "Light"
            "switch" -> "Switch"
            "input_boolean" -> "Toggle"
            "fan" -> "Fan"
            "scene" -> "Scene"
            "script" -> "Script"
            "binary_sensor" -> "On/off sensor"
            else -> "Sensor"
        }

        /** Strict: a lowercase domain, a dot and a short lowercase object id. */
        private val ID = Regex("""([a-z_]+)\.[a-z0-9_]{1,120}""")

        fun domainOf(id: String): String? =
            ID.matchEntire(id)?.groupValues?.get(1)?.takeIf { it in SHOWN }
    }
}
