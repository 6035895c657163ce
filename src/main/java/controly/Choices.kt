/*
 * Holds the fixed option lists for each setting and turns a chosen value into the text shown for
 * it.
 */
package controly

import kotlin.math.roundToInt

/**
 * Each setting's choices, in one place.
 */
object Choices {
    val skip = listOf(10, 20, 30, 60)
    val startBuffer = listOf(1f, 1.5f, 3f, 5f)
    val catalogHours = listOf(0, 12, 24, 168)
    val voiceSpeed = listOf(0.75f, 0.9f, 1f, 1.1f)
    val keepDays = listOf(0, 7, 14, 30, 60, 90)
    val popup = listOf(5, 10, 20, 30)
    val level = listOf(0.8f, 0.9f, 1f, 1.1f, 1.2f)
    val colour = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f)
    val warmth = listOf(-2, -1, 0, 1, 2)

    fun percent(value: Float) = "${(value * 100).roundToInt()}%"

    /**
     * Out-of-range values are clamped first, so 5 reads as "Much warmer" and -9 as "Much cooler".
     */
    fun warmthName(value: Int) =
        listOf("Much cooler", "Cooler", "Normal", "Warmer", "Much warmer").let { it[value.coerceIn(-2, 2) + 2] }

    /**
     * Only 0 and 168 have their own names; any other value, such as 12, reads as "Every 12 hours".
     */
    fun catalogName(hours: Int) = when (hours) {
        0 -> "Only when asked"
        168 -> "Once a week"
        else -> "Every $hours hours"
    }

    fun keepName(days: Int) = if (days == 0) "Keep them all" else "Delete after $days days"

    /**
     * The cut-offs fall between the voiceSpeed steps: 0.75 is Slow, 0.9 Gentle, 1 Normal and 1.1
     * Quick.
     */
    fun speedName(speed: Float) = when {
        speed < 0.8f -> "Slow"
        speed < 0.95f -> "Gentle"
        speed < 1.05f -> "Normal"
        else -> "Quick"
    }

    /** The narrator's speaking rate for this speed, 0 at normal pace. */
    fun narratorRate(speed: Float) = ((speed - 0.9f) * 20).roundToInt() - 2
}
