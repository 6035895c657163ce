/*
 * Turns the counts of files moved and files left behind into a one-line report on a games-folder
 * move.
 */
package controly

class MoveResult(val moved: Int, val kept: Int) {
    /**
     * Uses "file" only when moved is exactly 1, and adds the kept sentence only when kept is above
     * zero.
     */
    val message: String
        get() = "Moved $moved ${if (moved == 1) "file" else "files"} to the new games folder." +
            if (kept > 0)
            " $kept stayed in the old one, because a file of that name was already there or it couldn't be moved."
            else ""
}
