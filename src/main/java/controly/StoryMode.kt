package controly

/** The screens of the Stories section. */
enum class StoryMode { Library, Create, Books, Tales }
