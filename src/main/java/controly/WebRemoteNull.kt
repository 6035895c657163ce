package controly

/** A function that always gives null. */
internal object WebRemoteNull : () -> Nothing? {
    /**
     * Nothing? fits anywhere a zero-argument function with a nullable result is expected.
     */
    override fun invoke(): Nothing? = null
}
