package controly

/**
 * The machine's power. Each choice carries its own command.
 */
fun interface PowerControls {
    /** Runs its own command and returns what went wrong, or null on success. */
    fun run(choice: PowerChoice): String?
}
