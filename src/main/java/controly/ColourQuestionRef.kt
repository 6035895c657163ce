package controly

/** Function reference to colourQuestion. */
object ColourQuestionRef : () -> Question {
    /**
     * Every invoke calls colourQuestion again; nothing is cached in this object.
     */
    override operator fun invoke(): Question = colourQuestion()
}
