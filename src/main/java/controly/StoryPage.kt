package controly

/** One page of a story: its text and its scene. */
data class StoryPage(val text: String, val scene: Scene)
