package controly

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Which RetroArch the games start with, or that none was found. */
@Composable
internal fun RetroSettingsNote(model: AppModel) {
    val exe = RetroArch.find(model.store.prefs.retroArch)
    Text(
        if (exe != null) "Games start with RetroArch at ${exe.parent}."
        else "RetroArch isn't installed, or Controly TV can't find it, so games can't start yet.",
        // Amber marks the missing RetroArch as something to fix.
        color = if (exe != null) Color(0xFFB0B8C8) else Color(0xFFFFC857),
        fontSize = 14.sp,
        modifier = Modifier.width(760.dp).padding(top = 4.dp),
    )
}
