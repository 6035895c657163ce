package controly

/** A VoiceListener "heard <confidence> <words>" line as (confidence, words); null for any other line. */
fun readHeard(line: String): Pair<Float, String>? {
    val parts = line.trim().split(' ', limit = 3)
    if (parts.size < 3 || parts[0] != "heard") return null
    val confidence = parts[1].toFloatOrNull() ?: return null
    return confidence to parts[2].trim()
}
