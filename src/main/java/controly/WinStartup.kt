package controly

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import javax.swing.SwingUtilities

/** The command the switch sets: the program's path in quotes. */
private fun startCommand(program: String): String = "\"$program\""

/** True when the switch is set and still points at this installed app. */
val Startup.startsWithWindows: Boolean
    get() {
        // Without an installed program this reads as off, even if a run entry exists.
        val program = program() ?: return false
        // Letter case is ignored, so an entry whose path differs from this program's only in case
        // still counts as on.
        return runCommand().equals(startCommand(program), ignoreCase = true)
    }

/**
 * Flips the switch. Turning it off clears the entry; turning it on needs an
 * installed program and returns false without one.
 */
fun Startup.setStartWithWindows(on: Boolean): Boolean {
    // Turning off needs no installed program, so a leftover entry can always be cleared.
    if (!on) return setRunCommand(null)
    val program = program() ?: return false
    return setRunCommand(startCommand(program))
}

/**
 * Opens Autologon, fetching it first when asked, off the UI thread, and shows
 * what went wrong or that it is open.
 */
private fun runAutologon(model: AppModel, setup: AutologonSetup, download: Boolean) {
    model.setNotice(if (download) "Fetching Autologon from Microsoft..." else "Opening Autologon...")
    // A daemon thread, so a slow download doesn't keep the JVM running after the app exits.
    Thread {
        var problem = if (download) setup.download() else null
        // Opening is skipped when the download failed. The lambda reports success by returning
        // true, and records any problem in the outer variable.
        if (problem == null) model.openOutside {
            problem = setup.open()
            problem == null
        }
        // The notice is set back on the Swing thread rather than from this worker.
        SwingUtilities.invokeLater {
            model.setNotice(problem ?: "Autologon is open. Follow its window: Controly TV comes back when you close it.")
        }
    }.apply { isDaemon = true }.start()
}

/**
 * How Controly TV starts with Windows: a switch, and a button that opens
 * Microsoft's Autologon, or fetches it from Microsoft when it isn't there
 * yet, to sign the PC in by itself.
 */
@Composable
fun StartupSettings(
    model: AppModel,
    startup: Startup = ThisStartup,
    autologon: AutologonSetup = ThisAutologon
) {
    // Every change bumps this so the settings below are read again.
    val changes = remember { mutableStateOf(0) }
    val message = remember { mutableStateOf("") }
    // Read once while the screen stays open.
    val program = remember { startup.program() }
    val on = remember(changes.value) { startup.startsWithWindows }
    val signIn = remember(changes.value) { startup.autoSignIn() }

    val heading: @Composable (String) -> Unit = { text -> Text(text) }
    val note: @Composable (String) -> Unit = { text -> Text(text) }

    heading("WHEN WINDOWS STARTS")
    SettingRow(
        title = "Start Controly TV when Windows starts",
        value = when {
            // Without an installed program, clicking does nothing.
            program == null -> "Installed app only"
            on -> "On"
            else -> "Off"
        },
        onClick = {
            if (program != null) {
                // An empty message hides the note below.
                message.value = if (startup.setStartWithWindows(!on)) "" else
                    "Windows wouldn't make that change."
                // Bumped even after a failure, so the row re-reads what Windows actually kept.
                changes.value += 1
            }
        }
    )
    note("It starts when you sign in to Windows, for your Windows account only.")
    if (message.value.isNotEmpty()) note(message.value)

    heading("SIGN IN TO WINDOWS BY ITSELF")
    SettingRow(
        title = "Set up with Microsoft Autologon",
        value = when (signIn) {
            true -> "On"
            false -> "Off"
            // When the sign-in state can't be read, the row shows no state.
            null -> null
        },
        onClick = {
            if (autologon.program() != null) runAutologon(model, autologon, false)
            else model.menu(
                "Microsoft Autologon is a small program from Microsoft that makes Windows sign in by itself. " +
                    "Controly TV doesn't include it. Pressing the button below fetches it from Microsoft " +
                    "(download.sysinternals.com), checks that it is signed by Microsoft and keeps it in " +
                    "Controly TV's own folder. Its own window then asks Windows for permission, shows " +
                    "Microsoft's terms for you to read and agree to, and asks for your Windows user name " +
                    "and password. Type them there: Controly TV never sees them.\n\n" + AUTO_SIGN_IN_WARNING,
                "Download it from Microsoft" to { runAutologon(model, autologon, true) }
            )
        }
    )
    note(AUTO_SIGN_IN_WARNING)
}

const val AUTO_SIGN_IN_WARNING =
    "With automatic sign-in, anyone who switches this PC on gets into your Windows " +
        "account without a password. Only use it on a PC kept somewhere you trust."

const val AUTO_SIGN_IN_STEPS =
    "In Autologon's window: allow Windows' permission question, read Microsoft's " +
        "terms and agree if you accept them, check the user name, type your Windows " +
        "password and press Enable. Windows keeps the password locked away: " +
        "Controly TV never sees it. To stop signing in automatically, open Autologon again and press Disable."
