package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Home page's buttons tile: each of the home's own buttons calls its address; the answer shows as a notice. */
@Composable
fun HomeButtonsTile(model: AppModel) {
    val buttons = model.store.homeButtons
    if (buttons.isEmpty()) Text("Add buttons in the web remote.", color = Skin.soft, fontSize = 15.sp)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        buttons.forEach { button -> ActionButton(button.icon + "  " + button.name) { press(model, button) } }
    }
}
