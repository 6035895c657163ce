package controly

/** Which trial reminder is due: the welcome at the start, or the warning on the last day. */
enum class TrialNotice { Welcome, LastDay }
