package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

// The RetroArch settings that Controly lets you change. The choices are written to
// their own small config file.

private const val LEAVE = "As set in RetroArch"
/**
 * The empty value stands for leaving RetroArch's own setting alone and is never stored.
 */
private val onOff = listOf("" to LEAVE, "true" to "On", "false" to "Off")

/** The game settings Controly lets you change. */
val retroOptions = listOf(
    RetroOption(
        id = "menu",
        title = "Controller shortcut for RetroArch's menu",
        detail = "The menu is where you save, load and change things while playing.",
        keys = listOf("input_menu_toggle_gamepad_combo"),
        choices = listOf(
            "" to LEAVE,
            "2" to "Both sticks pressed in",
            "6" to "Both shoulder buttons",
            "10" to "L2 + R2",
            "3" to "Both shoulders + Start + Select",
            "9" to "Down + Select",
            "8" to "Hold Select",
            "0" to "No shortcut",
        ),
    ),
    RetroOption(
        id = "resume",
        title = "Carry on where you left off",
        detail = "Saves your place when a game closes and loads it next time.",
        keys = listOf("savestate_auto_save", "savestate_auto_load"),
        choices = onOff,
    ),
    RetroOption(
        id = "smooth",
        title = "Smooth the picture",
        detail = "Off gives sharp, blocky pixels, as on the original console.",
        keys = listOf("video_smooth"),
        choices = onOff,
    ),
    RetroOption(
        id = "integer",
        title = "Keep pixels all the same size",
        detail = "Sharper, with a border around the picture.",
        keys = listOf("video_scale_integer"),
        choices = onOff,
    ),
    RetroOption(
        id = "fps",
        title = "Show frames per second",
        detail = "Useful if a game seems slow.",
        keys = listOf("fps_show"),
        choices = onOff,
    ),
    RetroOption(
        id = "phonepad",
        title = "Use phones as game controllers",
        detail = "Switches on RetroArch's Network RetroPad for players 1 to 4, for " +
            "the Controly Remote app. RetroArch doesn't check who is sending, so " +
            "anyone on your home network could press buttons while it is on.",
        keys = listOf(
            "network_remote_enable",
            "network_remote_enable_user_p1",
            "network_remote_enable_user_p2",
            "network_remote_enable_user_p3",
            "network_remote_enable_user_p4",
        ),
        choices = onOff,
    ),
)

/** RetroOption.id -> chosen value, decoded from its stored text form. */
fun retroChoices(text: String): Map<String, String> =
    text.split(',').mapNotNull { pair ->
        val id = pair.substringBefore('=')
        // A pair without '=' gets an empty value and is dropped, so empty or malformed text
        // decodes to an empty map.
        val value = pair.substringAfter('=', "")
        // Only known ids with one of their listed values survive, so "" (As set in RetroArch) is
        // never kept. If an id repeats, toMap keeps the last one.
        if (value.isNotEmpty() && retroOptions.firstOrNull { it.id == id }?.choices?.any { it.first == value } == true) {
            id to value
        } else {
            null
        }
    }.toMap()

/**
 * Inverse of retroChoices. For example, smooth->false and fps->true gives "smooth=false,fps=true".
 * Choice values contain no ',' or '='.
 */
fun retroChoicesText(choices: Map<String, String>) =
    choices.entries.joinToString(",") { "${it.key}=${it.value}" }

/** Sets one choice; "As set in RetroArch" removes it. */
fun String.setRetroChoice(id: String, value: String): String {
    // Removing first and adding again moves the changed option to the end of the order. A "" value
    // then drops out in the round trip.
    val next = retroChoices(this).minus(id)
    // Round trip through the text form drops values that are not valid choices.
    return retroChoicesText(retroChoices(retroChoicesText(next.plus(id to value))))
}

/** The RetroArch config text these choices amount to: one line per key. */
fun retroConfig(text: String): String = buildString {
    for ((id, value) in retroChoices(text)) {
        // first() cannot fail here, because retroChoices keeps only ids found in retroOptions.
        val option = retroOptions.first { it.id == id }
        // One option can set several keys. For example, "resume=true" writes savestate_auto_save =
        // "true" and savestate_auto_load = "true".
        option.keys.forEach { key -> append("""$key = "$value"""").append('\n') }
    }
}

/**
 * Write those choices to a config file and return it. Null when no game setting has
 * been chosen, or when writing fails.
 */
fun writeRetroConfig(folder: File, text: String): File? {
    val lines = retroConfig(text).takeIf { it.isNotEmpty() } ?: return null
    // The whole file is rewritten each time, and an exception from mkdirs or the write becomes
    // null.
    return runCatching {
        folder.mkdirs()
        val out = File(folder, "retroarch-controly.cfg")
        out.writeText(lines)
        out
    }.getOrNull()
}

/**
 * The Game settings page. One row per option, held to one width.
 */
@Composable
internal fun GameSettingsPage(model: AppModel, folders: LazyListScope.() -> Unit = {}) {
    val prefs = model.store.prefs
    val choices = retroChoices(prefs.retroOptions)
    val rowWidth = Modifier.width(760.dp)
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(top = 12.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        folders()
        item { RetroSettingsHeader() }
        // This setting lives in prefs.gameFullScreen, not in the RetroArch choices text, so it
        // never reaches the config file.
        item {
            SettingRow(
                title = "Start games in full screen",
                value = if (prefs.gameFullScreen) "On" else LEAVE,
                modifier = rowWidth,
                onClick = { model.store.savePrefs(prefs.copy(gameFullScreen = !prefs.gameFullScreen)) },
            )
        }
        // Rows are keyed by option id, so each row keeps its identity if the list changes.
        items(retroOptions.size, key = { retroOptions[it].id }) { index ->
            RetroOptionRow(retroOptions[index], choices, rowWidth, model)
        }
        item { RetroSettingsFooter() }
        item { RetroSettingsNote(model) }
    }
}
