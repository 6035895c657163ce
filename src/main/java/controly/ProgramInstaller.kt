/*
 * Starts installing an extra program and keeps the message shown to the person. start takes one of
 * three routes: with no winget it opens the program's page in the browser, otherwise it opens a
 * Command Prompt window running winget, and if that window won't open it gives the page address.
 * The three system actions are constructor parameters that default to the companion functions, so
 * they can be swapped out.
 */
package controly

import androidx.compose.runtime.mutableStateMapOf
import com.sun.jna.platform.win32.Shell32
import java.awt.Desktop
import java.net.URI
import java.util.concurrent.TimeUnit

class ProgramInstaller(
    private val hasWinget: () -> Boolean = { wingetIsHere() },
    private val showWindow: (String) -> Boolean = { inItsOwnWindow(it) },
    private val browse: (String) -> Boolean = { inTheBrowser(it) },
) {
    // The latest message per program, in a Compose state map so the UI can redraw when a message
    // changes.
    val said = mutableStateMapOf<ExtraProgram, String>()

    fun start(program: ExtraProgram): String {
        val message = when {
            // Checked first, so the window is tried only once winget is found; whether the browser
            // opened only changes the wording.
            !hasWinget() -> if (browse(program.page)) {
                "Windows' installer (winget) isn't on this PC, so ${program.title}'s download page is open instead. " +
                    "Download it there and run it."
            } else {
                "Windows' installer (winget) isn't on this PC. " +
                    "Get ${program.title} from ${program.page}"
            }
            // Evaluating this condition is what opens the installer window.
            showWindow(windowCommand(program)) ->
                "A window is installing ${program.title}. Read and answer anything it asks, " +
                    "including Windows asking for permission. Close it when it has finished."
            else -> "Windows wouldn't open the installer. Get ${program.title} from ${program.page}"
        }
        // A repeated start for the same program replaces its earlier message.
        said[program] = message
        return message
    }

    companion object {
        /**
         * The arguments for cmd.exe: installs the program with winget for x64, then
         * pauses so the person sees the outcome before closing the window.
         */
        fun windowCommand(program: ExtraProgram): String =
            "/c title Installing ${program.title} & winget install --id ${program.wingetId}" +
                " --exact --source winget --architecture x64 & echo. & echo When it has finished," +
                " you can close this window. & pause"

        /** Whether where.exe finds winget on this PC within ten seconds. */
        internal fun wingetIsHere(): Boolean = runCatching {
            val look = ProcessBuilder("where.exe", "winget")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // waitFor gives false on timeout, and && then skips exitValue, which throws while the
            // process is still running.
            look.waitFor(10, TimeUnit.SECONDS) && look.exitValue() == 0
        }.getOrDefault(false)

        /**
         * A Command Prompt window running the given arguments, opened through
         * ShellExecute; a result above 32 means it opened.
         */
        internal fun inItsOwnWindow(arguments: String): Boolean = runCatching {
            val result = Shell32.INSTANCE.ShellExecute(null, "open", "cmd.exe", arguments, null, 1)
            result.toLong().let { it > 32L }
        }.getOrDefault(false)

        internal fun inTheBrowser(address: String): Boolean = runCatching {
            Desktop.getDesktop().browse(URI(address))
            // Any failure, such as a malformed address or no desktop support, becomes false.
            true
        }.getOrDefault(false)
    }
}
