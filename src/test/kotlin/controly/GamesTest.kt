package controly

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Games page over a games folder, with a RetroArch that notes how it was started and plays in a window until closed. */
@OptIn(ExperimentalTestApi::class)
class GamesTest {
    /**
     * Each test gets its own temp home, since the test runner makes a new instance for every test.
     */
    private val home = Files.createTempDirectory("controly").toFile()
    private val model = AppModel(Store(File(home, "config.json"))).apply { store.setupDone = true }
    private val retroArch = File(home, "RetroArch/retroarch.exe")

    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun file(path: String) = File(home, path).apply { parentFile.mkdirs(); writeText("game") }

    init {
        file("games/SNES/Star Quest (USA).sfc")
        file("games/Handhelds/Pocket Puzzle.gb")
        // No console plays .xyz, so this file must be left out of the count.
        file("games/notes/Shopping.xyz")
        // Only the Super Nintendo core exists, so the Game Boy game lacks its core.
        file("RetroArch/cores/snes9x_libretro.dll")
        // Its window enters the window list of the user32 stand-in (stubs/windows.c) under its own process.
        retroArch.writeText("#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/started.txt\"\nprintf '%s\\t%s\\tRetroArch\\n' $$ $$ >> \"\$STAND_INS/windows.txt\"\nexec sleep 60\n")
        // The script gives $$, its own process id, for both fields of its window line.
        retroArch.setExecutable(true)
        // The folder named by STAND_INS is created so that the script's append to windows.txt can
        // succeed.
        File(System.getenv("STAND_INS")).mkdirs()
        model.store.savePrefs(
            model.store.prefs.copy(gamesFolder = File(home, "games").path, retroArch = retroArch.path, retroOptions = "menu=6"),
        )
    }

    @Test
    fun aGameFromTheFolderStartsInRetroArchAndTheTvStepsAsideUntilItEnds() = runComposeUiTest {
        var asides = 0
        var backs = 0
        // The first two callbacks count stepping aside and coming back, and the third puts notices
        // on the model.
        model.handover = GameHandover({ asides++ }, { backs++ }, { model.notice = it })
        showTv(model)
        onNodeWithText("Games", useUnmergedTree = true).performClick()
        until("the hub") { seen("Consoles") }
        // A file that no console plays is left out of the count.
        until("the folder's games") { onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Consoles", substring = true).performClick()
        until("the consoles") { seen("Super Nintendo") }
        assertTrue(seen("Game Boy"))
        onNodeWithText("Super Nintendo", substring = true).performClick()
        until("the console's games") { seen("Star Quest") }
        onNodeWithText("Star Quest").performClick()

        val started = File(retroArch.parentFile, "started.txt")
        until("RetroArch to start") { started.isFile && started.readText().isNotBlank() }
        // The arguments are split on spaces, so the game's path, which has two spaces, is joined
        // again from the last three pieces.
        val args = started.readText().trim().split(" ")
        // The core's path follows -L.
        assertEquals(File(home, "RetroArch/cores/snes9x_libretro.dll").absolutePath, args[args.indexOf("-L") + 1])
        assertEquals(File(home, "games/SNES/Star Quest (USA).sfc").absolutePath, args.takeLast(3).joinToString(" "))
        val config = File(args.first { it.startsWith("--appendconfig=") }.substringAfter('='))
        // retroOptions menu=6 becomes one line in the config passed with --appendconfig.
        assertEquals("input_menu_toggle_gamepad_combo = \"6\"", config.readText().trim())
        // Found by its window, well before the handover's 20 s patience runs out.
        until("the TV to step aside", 5) { asides == 1 }
        // Select and Start held on the pad ask the game's window to close.
        val pad = File(System.getProperty("jna.library.path"), "pad")
        val watch = watchControllers(model, { true }) {}
        try {
            pad.writeText("xbox 0x0030 0 0")
            // backs reaches 1 once the game's window has been asked to close and the game has
            // ended.
            until("the TV to come back when the game closes", 10) { backs == 1 }
        } finally {
            // Stops the watcher thread and deletes the pad file, so the pad is unplugged for the
            // next test.
            watch.interrupt()
            pad.delete()
        }

        // Two steps back leave the console's games and the console list for the hub.
        model.back()
        model.back()
        until("the hub") { seen("Recently played") }
        onNodeWithText("Recently played", substring = true).performClick()
        // The game started above now shows as played.
        until("the game played") { seen("Star Quest") }
    }

    @Test
    fun aGameWithoutItsCoreSaysWhichToGet() = runComposeUiTest {
        showTv(model)
        model.open(Section.Games)
        model.games.view = GamesView.Consoles
        until("the consoles") { seen("Game Boy") }
        onNodeWithText("Game Boy", substring = true).performClick()
        until("the console's games") { seen("Pocket Puzzle") }
        onNodeWithText("Pocket Puzzle").performClick()
        until("the notice") { seen("RetroArch needs a Game Boy") }
        // With the core missing, no play is recorded.
        assertTrue(model.store.gamePlays.isEmpty())
    }

    @Test
    fun theGamesFolderOpensInExplorerOnThePc() = runComposeUiTest {
        showTv(model)
        model.open(Section.Games)
        model.games.view = GamesView.Settings
        until("the game settings") { seen("Open the games folder on the PC") }
        onNodeWithText("Open the games folder on the PC").performClick()
        until("the answer") { seen("The games folder is open on the PC.") }
        val asked = File(System.getenv("STAND_INS"), "explorer.txt")
        until("explorer to be asked") { asked.isFile && File(home, "games").path in asked.readLines() }
    }
}
