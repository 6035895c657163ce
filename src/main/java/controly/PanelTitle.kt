package controly

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The heading at the top of a popup panel. */
@Composable
fun PanelTitle(text: String) {
    Text(text, color = Skin.heading, fontSize = 24.sp, fontWeight = FontWeight.Bold)
}
