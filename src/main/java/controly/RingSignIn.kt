package controly

/** The outcome of a sign-in attempt. */
sealed interface RingSignIn {
    /**
     * Only Done carries a token; the other outcomes carry text.
     */
    data class Done(val refreshToken: String) : RingSignIn
    data class NeedsCode(val hint: String) : RingSignIn
    data class Failed(val message: String) : RingSignIn
}
