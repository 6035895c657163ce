package controly

// A quiz run in progress.
class Playing(val game: LearnGame, val rounds: Int, val make: () -> Question)
