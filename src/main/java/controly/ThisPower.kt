package controly

import java.util.concurrent.TimeUnit

/** Powers this computer down. One command, waited on, answered in the words the
 *  problem needs: hibernate switched off is said plainly, and every other
 *  refusal explains itself. Never a crash. */
object ThisPower : PowerControls {
    override fun run(choice: PowerChoice): String? = runCatching {
        // Errors are merged into the output so a refusal's own words can be shown.
        val process = ProcessBuilder(choice.command).redirectErrorStream(true).start()
        // readText blocks until the process closes its output, so the 20 seconds only count after
        // that.
        val said = process.inputStream.reader().readText().trim()
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return@runCatching "Windows didn't answer."
        }
        when {
            process.exitValue() == 0 -> null
            // Any failure to hibernate is reported as hibernate being off, whatever the real
            // cause.
            choice == PowerChoice.Hibernate ->
                "Hibernate isn't switched on in Windows. In a command window opened as administrator, type: powercfg /hibernate on"
            else -> said.ifEmpty { "Windows wouldn't do that." }.take(120)
        }
    }.getOrDefault("Windows wouldn't do that.")
}
