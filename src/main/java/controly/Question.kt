package controly

import androidx.compose.ui.graphics.Color

/**
 * One question: the prompt, picture and big text shown, the options, which option is
 * right, and the words said aloud. [clock] holds clock hands, [shape] a shape and its
 * colour, [swatch] a colour sample, and [optionColors] one colour per option; each is
 * null when the question doesn't use it.
 */
class Question(
    val prompt: String,
    val picture: String,
    val big: String,
    val options: List<String>,
    val answer: Int,
    val say: String,
    val clock: Pair<Int, Int>? = null,
    val shape: Pair<ShapeKind, Color>? = null,
    val swatch: Color? = null,
    val optionColors: List<Color>? = null,
)
