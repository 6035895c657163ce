package controly

/** Holds the callback for the currently highlighted options, or null when there is none. */
object HighlightedOptions {
    /**
     * Null means nothing is highlighted; assigning replaces any earlier callback.
     */
    var current: (() -> Unit)? = null
}
