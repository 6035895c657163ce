package controly

/**
 * One command from a remote's pointer pad for the web page in front: move the pointer by
 * ([dx], [dy]), click, right-click, scroll by [dy], type [text], go back a page, or close the page.
 */
class PointerAsk(val action: String, val dx: Int, val dy: Int, val text: String) {
    companion object {
        private val actions = setOf("move", "click", "right", "scroll", "type", "back", "close")

        /** The command, or null for one the pad doesn't have. Moves are kept to a sane size. */
        fun read(action: String, dx: Int, dy: Int, text: String): PointerAsk? =
            if (action !in actions) null
            else PointerAsk(action, dx.coerceIn(-400, 400), dy.coerceIn(-400, 400), text.take(500))
    }
}
