package controly

/** Function reference to spellingQuestion. */
object SpellingQuestionRef : () -> Question {
    /**
     * Every invoke calls spellingQuestion again; this object stores no question.
     */
    override operator fun invoke(): Question = spellingQuestion()
}
