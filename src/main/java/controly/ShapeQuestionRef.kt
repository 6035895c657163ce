package controly

/** Function reference to shapeQuestion. */
object ShapeQuestionRef : () -> Question {
    /**
     * Every invoke calls shapeQuestion again; no question is cached in this object.
     */
    override operator fun invoke(): Question = shapeQuestion()
}
