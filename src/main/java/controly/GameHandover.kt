/*
 * Hands the screen over to an external game process and takes it back when the game ends. follow
 * records the process, sets isOpen, and starts a daemon watcher that finds the game's window,
 * raises it around stepAside, waits for exit, then clears state and calls comeBack. showRunning
 * re-raises a live game, and close asks the followed game, or externally started processes, to
 * close. Callbacks and later isOpen changes run on the Swing event thread through onScreen.
 */
package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.Pointer
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class GameHandover(
    private val stepAside: () -> Unit,
    private val comeBack: () -> Unit,
    private val say: (String) -> Unit,
    private val patienceMs: Long = 20_000,
    private val outside: () -> Set<Long> = { emptySet() },
) {
    // Compose state, so the UI redraws when a game opens or closes; only follow and the watcher's
    // exit handling change it.
    var isOpen by mutableStateOf(false)
        private set

    // Volatile because the caller writes it and the watcher thread reads and clears it; identity
    // checks against it stop an older watcher from clearing a newer game.
    @Volatile private var current: Process? = null

    // Returns false when no game is followed or it has exited, leaving the caller to decide what
    // to do instead.
    fun showRunning(): Boolean {
        val game = current ?: return false
        if (!game.isAlive) return false
        val hwnd = OtherWindows.find(family(game))
        onScreen {
            // The game window is raised both before and after stepping aside
            if (hwnd != null) OtherWindows.bringForward(hwnd)
            stepAside()
            if (hwnd != null) OtherWindows.bringForward(hwnd)
        }
        return true
    }

    // Returning true means only that a close was requested; on success the follow watcher calls
    // comeBack, so this thread only reports a timeout.
    fun close(waitMs: Long = 8_000): Boolean {
        current?.let { game ->
            if (game.isAlive) {
                OtherWindows.askToClose(family(game))
                Thread {
                    if (!game.waitFor(waitMs, TimeUnit.MILLISECONDS)) {
                        onScreen { say("The game didn't close. Press Esc in it, or Alt+F4.") }
                    }
                }.apply { isDaemon = true; start() }
                return true
            }
        }
        return closeOutside(waitMs)
    }

    // Closes games that were started outside this app, identified by their process ids
    private fun closeOutside(waitMs: Long): Boolean {
        val pids = outside()
        if (pids.isEmpty()) return false
        val asked = OtherWindows.askToClose(pids)
        // Zero asked windows means there is nothing to wait for.
        if (asked == 0) return false

        Thread {
            // Polls every 200 ms until every pid is gone or waitMs passes, so 8000 ms allows about
            // 40 checks; a pid without a handle counts as gone.
            val deadline = System.currentTimeMillis() + waitMs
            while (System.currentTimeMillis() < deadline) {
                if (pids.none { ProcessHandle.of(it).map { h -> h.isAlive }.orElse(false) }) break
                Thread.sleep(200)
            }
            val stillRunning = pids.any { ProcessHandle.of(it).map { h -> h.isAlive }.orElse(false) }
            onScreen {
                if (stillRunning) say("The game didn't close. Press Esc in it, or Alt+F4.")
                else comeBack()
            }
        }.apply { isDaemon = true; start() }
        return true
    }

    // The game's process id plus those of all its descendants
    private fun family(game: Process): Set<Long> = runCatching {
        (game.descendants().iterator().asSequence().map { it.pid() }.toList() + game.pid()).toSet()
    }.getOrElse { setOf(game.pid()) }

    private fun onScreen(block: () -> Unit) = SwingUtilities.invokeLater(block)


    // Replacing current makes any earlier watcher skip its cleanup; the returned thread is already
    // started.
    fun follow(game: Process): Thread {
        current = game
        isOpen = true
        return Thread {
            val deadline = System.currentTimeMillis() + patienceMs
            var hwnd: Pointer? = null
            // Searches the whole process family because the window may belong to a child; with 20
            // 000 ms patience that is about 100 tries.
            while (hwnd == null && game.isAlive && System.currentTimeMillis() < deadline) {
                hwnd = OtherWindows.find(family(game))
                if (hwnd == null) Thread.sleep(200)
            }
            // A game that exits before any window appears is reported, not handed over.
            if (!game.isAlive) {
                onScreen {
                    if (current === game) isOpen = false
                    say("The game closed straight away. Try opening it inside RetroArch to see why.")
                }
                return@Thread
            }
            Thread.sleep(400)
            // A fresh lookup after the pause wins, but the earlier handle is kept if it fails;
            // with no window at all, stepAside still runs.
            hwnd = OtherWindows.find(family(game)) ?: hwnd
            val handle = hwnd
            onScreen {
                if (handle != null) OtherWindows.bringForward(handle)
                stepAside()
                if (handle != null) OtherWindows.bringForward(handle)
            }
            game.waitFor()
            if (current === game) {
                current = null
                onScreen { isOpen = false; comeBack() }
            }
        }.apply { name = "game-handover"; isDaemon = true; start() }
    }
}
