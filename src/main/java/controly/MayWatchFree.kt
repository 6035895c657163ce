package controly

/** Free TV sits in the Live TV section, so whoever may open that may watch it. */
val AppModel.mayWatchFree: Boolean
    get() = canOpen(Section.LiveTv)
