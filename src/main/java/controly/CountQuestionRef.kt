package controly

/** Function reference to countQuestion. */
object CountQuestionRef : () -> Question {
    /**
     * Every invoke calls countQuestion again; this object holds no earlier question.
     */
    override operator fun invoke(): Question = countQuestion()
}
