package controly

/** Function reference to letterQuestion. */
object LetterQuestionRef : () -> Question {
    /**
     * Every invoke calls letterQuestion again; no result is kept in this object.
     */
    override operator fun invoke(): Question = letterQuestion()
}
