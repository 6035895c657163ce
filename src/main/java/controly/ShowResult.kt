package controly

import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Says how a backup step went, in a popup that stays until it is read and closed. */
fun showResult(model: AppModel, title: String, ok: Boolean, message: String) {
    model.show {
        Panel(620.dp) {
            PanelTitle((if (ok) "✓  " else "⚠  ") + title)
            // A failure is told in amber so it doesn't pass for a success at a glance.
            Text(message, fontSize = 16.sp, color = if (ok) Color.White else Color(0xFFFFC857))
            ActionButton("OK") { model.closePopup() }
        }
    }
}
