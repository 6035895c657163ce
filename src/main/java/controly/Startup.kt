package controly

/**
 * What starts at sign-in, and whether Windows signs in automatically.
 */
interface Startup {
    /** A readable name for the program that starts at sign-in, or null. */
    fun program(): String?

    /** The command that starts that program at sign-in, or null. */
    fun runCommand(): String?

    /** Make [command] what starts at sign-in. Returns whether it took. */
    fun setRunCommand(command: String?): Boolean

    /** Whether Windows signs in without asking. Null when it cannot be told. */
    fun autoSignIn(): Boolean?
}
