package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Apps section: the PC's apps and the ones added by hand that this profile may open, less
 * those taken off the list in the web remote. Choosing one opens it outside the TV, which steps
 * aside and comes back when the app closes.
 */
@Composable
fun AppsScreen(model: AppModel, pc: PcControls = ThisPc) {
    val store = model.store
    // The Start menu is looked through each time the section opens, so new apps show.
    val found by produceState<List<WindowsApp>?>(null) { value = withContext(Dispatchers.IO) { scanWindowsApps() } }
    val apps = allowedApps(withExtras(found.orEmpty(), store.extraApps), store.active).filter { it.id !in store.unlistedApps }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(Section.Apps.title, color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        if (found != null && apps.isEmpty()) {
            Text("No apps to show. Choose them in the web remote's Apps page.", color = Skin.soft, fontSize = 18.sp)
        }
        LazyVerticalGrid(GridCells.Adaptive(300.dp), Modifier.fillMaxSize()) {
            items(apps, key = { it.id }) { app ->
                SettingRow(app.label, "Open") {
                    if (!model.openOutside { pc.open(listOf("explorer.exe", app.shortcut.path)) }) {
                        model.notice = "Windows couldn't open ${app.label}."
                    }
                }
            }
        }
    }
}
