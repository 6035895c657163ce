package controly

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The rows above the game settings: the games folder (choosing another offers to move the games
 * across), opening it on the PC, where RetroArch is, downloading its missing cores, and which
 * buttons of a USB game pad are OK, Back, Options, Select and Start.
 */
internal fun LazyListScope.gameFolderRows(model: AppModel) {
    val row = Modifier.width(760.dp)
    val prefs = model.store.prefs
    item {
        SettingRow("Games folder", prefs.gamesFolder.ifBlank { "None chosen" }, row) {
            val start = File(prefs.gamesFolder.ifBlank { System.getProperty("user.home") })
            model.chooseFile("Choose the games folder", start, null, folders = true) { to ->
                val from = prefs.gamesFolder
                if (from.isBlank() || !File(from).isDirectory) changeGamesFolder(model, to, false)
                else model.menu(
                    "Move the games in $from to the new folder?",
                    "Move them" to { model.notice = changeGamesFolder(model, to, true).message },
                    "Leave them where they are" to { changeGamesFolder(model, to, false) },
                )
            }
        }
    }
    item { SettingRow("Open the games folder on the PC", null, row) { model.notice = openGamesFolder(model) } }
    item {
        SettingRow("RetroArch", RetroArch.find(prefs.retroArch)?.path ?: "Not found", row) {
            val start = File(prefs.retroArch.ifBlank { System.getProperty("user.home") }).let { if (it.isFile) it.parentFile else it }
            model.chooseFile("Choose retroarch.exe", start, listOf("retroarch.exe")) {
                model.store.savePrefs(model.store.prefs.copy(retroArch = it.path))
            }
        }
    }
    item { SettingRow("Download the missing cores", null, row) { model.notice = downloadCores(model) } }
    item {
        val buttons = PadButtons.fromText(prefs.padButtons)
        SettingRow(
            "Game pad buttons", "OK ${buttons.ok}, Back ${buttons.back}, Options ${buttons.options}", row,
            detail = model.pad.connected ?: "No game pad found",
        ) { learnPadButtons(model) }
    }
}

/** Asks for each of a USB pad's buttons in turn, pressed on the pad, and keeps them. */
private fun learnPadButtons(model: AppModel, chosen: List<Int> = emptyList()) {
    val names = listOf("OK", "Back", "Options", "Select", "Start")
    if (chosen.size == names.size) {
        model.pad.learning = null
        model.store.savePrefs(model.store.prefs.copy(padButtons = chosen.joinToString(",")))
        model.notice = "The game pad's buttons are kept."
        return
    }
    model.notice = "Press the game pad's ${names[chosen.size]} button."
    model.pad.learning = { button -> if (button !in chosen) learnPadButtons(model, chosen + button) }
}
