package controly

/**
 * The command whose sentence was heard. The wake word "Controly" in front is dropped, and case
 * and spacing don't count, as the recogniser may write either differently from the phrase.
 */
fun heardCommand(words: String, commands: Map<String, VoiceCommand>): VoiceCommand? {
    fun plain(text: String) = text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    val said = plain(words).removePrefix("controly").trim()
    if (said.isEmpty()) return null
    return commands.entries.firstOrNull { plain(it.key) == said }?.value
}
