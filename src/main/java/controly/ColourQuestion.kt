package controly

import androidx.compose.ui.graphics.Color

// The colours the Colours game asks about, by the name said aloud.
private val colours = listOf(
    "red" to Color(0xFFE53935), "blue" to Color(0xFF1E88E5), "green" to Color(0xFF43A047),
    "yellow" to Color(0xFFFDD835), "orange" to Color(0xFFFB8C00), "purple" to Color(0xFF8E24AA),
    "pink" to Color(0xFFEC407A), "brown" to Color(0xFF6D4C41), "black" to Color(0xFF000000),
    "white" to Color(0xFFFFFFFF), "grey" to Color(0xFF9E9E9E),
)

/**
 * A Colours round, "Name it or find it": half the time a swatch is shown and its name is
 * picked, the other half a name is given and the matching coloured option is picked.
 */
internal fun colourQuestion(): Question {
    val four = colours.shuffled().take(4)
    val right = four.random()
    val answer = four.indexOf(right)
    val names = four.map { it.first.replaceFirstChar(Char::uppercase) }
    return if (Math.random() < 0.5) Question(
        prompt = "What colour is this?", picture = "", big = "", options = names, answer = answer,
        say = "What colour is this?", swatch = right.second,
    ) else Question(
        prompt = "Find ${right.first}", picture = "", big = names[answer], options = four.map { "" }, answer = answer,
        say = "Find ${right.first}", optionColors = four.map { it.second },
    )
}
