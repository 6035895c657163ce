package controly

/** The ids of the consoles hidden from the games screen, from their comma-separated pref. */
fun hiddenConsoles(text: String): Set<String> =
    text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
