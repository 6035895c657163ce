package controly

/** A story with its pages and chapter progress. */
data class Story(
    val id: String,
    val title: String,
    val blurb: String,
    val source: String,
    val pages: List<StoryPage>,
    val chapters: Int = 1,
    val chaptersDone: Int = 1,
    /** The chapter outline. */
    val outline: List<String> = emptyList(),
    /** The story's hero. */
    val hero: String = "",
    val favourite: Boolean = false,
) {
    /**
     * Done past the chapter count still counts as complete; the defaults of one and one are
     * complete.
     */
    val complete: Boolean get() = chaptersDone >= chapters
    /** Reading time at 125 words a minute, at least one minute. */
    val minutes: Int
        get() = (pages.sumOf { it.text.split(' ').size } / 125).coerceAtLeast(1)
}
