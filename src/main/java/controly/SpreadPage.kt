package controly

/** One page: its text, its scene, what is spoken, and whether it is the cover
 *  or the end page. */
internal class SpreadPage(
    val text: String,
    val scene: Scene,
    val spoken: String,
    val cover: Boolean = false,
    val end: Boolean = false,
)
