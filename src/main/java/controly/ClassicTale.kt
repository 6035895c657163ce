package controly

/**
 * Example: 300 words give 300 / 125 = 2 minutes; under 125 words still gives 1.
 */
data class ClassicTale(val title: String, val text: String) {
    // roughly 125 words per minute
    val minutes: Int get() = (text.split(Regex("\\s+")).size / 125).coerceAtLeast(1)
}
