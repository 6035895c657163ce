package controly

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The trial reminder: where the trial stands and where to buy. */
@Composable
fun TrialCard(core: LicenceCore, notice: TrialNotice, onClose: () -> Unit) {
    // Leaving the screen counts as seeing it, so the welcome isn't shown again.
    DisposableEffect(core) { LicenceNoticeDisposable(core) }
    Panel(620.dp) {
        PanelTitle(if (notice == TrialNotice.LastDay) "⏳  Last day of the free trial" else "👋  Welcome to Controly TV")
        Text(core.summary() + ".", fontSize = 17.sp, color = Color.White)
        Text(
            when (notice) {
                TrialNotice.Welcome -> "Everything works during the trial. A full licence keeps it working for good."
                TrialNotice.LastDay -> "After today the app needs a full licence."
            } + " Buy one at ${core.buyUrl}, then type the code from your email in Settings, About.",
            fontSize = 15.sp, color = Skin.soft,
        )
        ActionButton("OK") { onClose() }
    }
}
