/*
 * A fixed note at the foot of the game settings, at the same 760 dp width as the header and the
 * RetroArch note.
 */
package controly

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Says where the choices go and when they count. */
@Composable
internal fun RetroSettingsFooter() {
    // The text is joined from two literals and has no values from the program.
    Text(
        "These choices are kept in their own small settings file, which RetroArch reads on top of its own " +
            "each time a game starts here. They count from the next game you start.",
        color = Color(0xFFB0B8C8),
        fontSize = 14.sp,
        modifier = Modifier.width(760.dp).padding(top = 8.dp),
    )
}
