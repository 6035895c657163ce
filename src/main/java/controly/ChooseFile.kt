package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * A picker steered by the remote, in a popup: starts in [start], goes up and into folders, and
 * lists the files whose endings are among [endings] (every file when null). With [folders] it
 * chooses a folder instead of a file.
 */
fun AppModel.chooseFile(
    title: String,
    start: File,
    endings: List<String>?,
    folders: Boolean = false,
    chosen: (File) -> Unit,
) {
    show {
        var here by remember { mutableStateOf(start.takeIf { it.isDirectory } ?: File(System.getProperty("user.home"))) }
        val all = remember(here) { here.listFiles().orEmpty().filter { !it.isHidden }.sortedBy { it.name.lowercase() } }
        val shown = all.filter { it.isDirectory } + if (folders) emptyList() else all.filter { f ->
            f.isFile && (endings == null || endings.any { f.name.endsWith(it, ignoreCase = true) })
        }
        val row = Modifier.fillMaxWidth()
        Panel(720.dp) {
            PanelTitle(title)
            Text(here.absolutePath, fontSize = 15.sp, color = Skin.soft)
            if (folders) SettingRow("Choose this folder", null, row) { closePopup(); chosen(here) }
            here.parentFile?.let { up -> SettingRow("⬆  Up a folder", null, row) { here = up } }
            shown.forEach { f ->
                if (f.isDirectory) SettingRow("📁  " + f.name, null, row) { here = f }
                else SettingRow("📄  " + f.name, null, row) { closePopup(); chosen(f) }
            }
            if (shown.isEmpty()) Text("Nothing to choose here.", fontSize = 16.sp, color = Skin.soft)
            SettingRow("Cancel", null, row) { closePopup() }
        }
    }
}
