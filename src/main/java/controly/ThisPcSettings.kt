package controly

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Settings › This PC: restarting, hibernating or shutting the PC down, each asked first. */
@Composable
fun ThisPcSettings(model: AppModel) {
    Text("POWER", color = Skin.soft, fontSize = 15.sp)
    PowerChoice.entries.forEach { choice ->
        SettingRow(choice.label, detail = choice.title) { model.askPower(choice) }
    }
}
