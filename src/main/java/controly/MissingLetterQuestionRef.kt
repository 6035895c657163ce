package controly

/** Function reference to missingLetterQuestion. */
object MissingLetterQuestionRef : () -> Question {
    /**
     * Every invoke calls missingLetterQuestion again; this object keeps no result.
     */
    override operator fun invoke(): Question = missingLetterQuestion()
}
