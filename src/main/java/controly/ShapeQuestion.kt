package controly

import androidx.compose.ui.graphics.Color

// Bright colours a shape is drawn in.
private val shapeColours = listOf(
    Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFFDD835), Color(0xFF8E24AA), Color(0xFFFB8C00),
)

/** A Shapes round: one shape is drawn and its name is picked from four. */
internal fun shapeQuestion(): Question {
    val four = ShapeKind.entries.shuffled().take(4)
    val right = four.random()
    return Question(
        prompt = "What shape is this?", picture = "", big = "",
        options = four.map { it.label.replaceFirstChar(Char::uppercase) }, answer = four.indexOf(right),
        say = "What shape is this?", shape = right to shapeColours.random(),
    )
}
