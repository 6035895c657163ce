/*
 * Shows a centred licence panel in place of the TV. It reads the summary and message from core on
 * every recomposition, so it changes as the core changes. A typed code is kept in local state, cut
 * to 64 characters. Each button sets busy before launching its coroutine, which disables both
 * buttons while busy. submitWallCode and refreshWall receive the busy state and, for the code, the
 * problem text.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * What shows instead of the TV while the licence can't be used: where it stands, a box for the
 * code from the purchase email, a button to look again, and where to buy one.
 */
@Composable
fun LicenceWall(core: LicenceCore) {
    // These survive recomposition but not leaving the composition. A non-empty problem is shown in
    // amber under the box.
    val code = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Panel(720.dp) {
            PanelTitle("🔑  Controly TV needs a licence")
            Text(core.summary() + ".", fontSize = 18.sp, color = Skin.ink)
            if (core.message.isNotEmpty()) Text(core.message, fontSize = 16.sp, color = Skin.soft)
            // A long paste is cut to its first 64 characters.
            TextEntry(code.value, { code.value = it.take(64) }, "Licence code from your email", Modifier.fillMaxWidth())
            if (problem.value.isNotEmpty()) Text(problem.value, fontSize = 16.sp, color = Color(0xFFFFC857))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Disabled while a request runs, and while the box is empty or only spaces.
                ActionButton("Use this code", enabled = !busy.value && code.value.isNotBlank()) {
                    busy.value = true
                    // The state holders are passed, not their values, so the coroutine can write
                    // the outcome back to the panel.
                    scope.launch { submitWallCode(core, code, problem, busy) }
                }
                ActionButton("Try again", enabled = !busy.value) {
                    busy.value = true
                    scope.launch { refreshWall(core, busy) }
                }
            }
            Text("Buy a licence at " + core.buyUrl, fontSize = 15.sp, color = Skin.soft)
        }
    }
}
