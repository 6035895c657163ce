/*
 * The Game settings heading, with a line beneath it on what the page controls and what an unset
 * row means.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Game settings page's heading. */
@Composable
internal fun RetroSettingsHeader() {
    // 760 dp wide, matching the footer and the RetroArch note.
    Column(Modifier.width(760.dp).padding(bottom = 6.dp)) {
        Text("Game settings", color = Color.White, fontSize = 26.sp)
        // LEAVE_NOTE is declared further down this file; a top-level const can be used before its
        // declaration.
        Text(
            "How RetroArch plays the games started from here. $LEAVE_NOTE",
            color = Color(0xFFB0B8C8),
            fontSize = 15.sp,
        )
    }
}

// Why an unset row changes nothing.
private const val LEAVE_NOTE = "\"As set in RetroArch\" leaves RetroArch's own setting alone."
