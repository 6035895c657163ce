package controly

/**
 * Private at top level, so only code in this file can use it.
 */
private class RadioChoice(val id: String, val icon: String, val label: String)
