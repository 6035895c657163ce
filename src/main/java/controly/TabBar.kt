/*
 * Draws the top bar: a sideways-scrolling row of tabs for each `Section` that `model.canOpen`
 * allows, then a tab for the active person. Choosing a section calls `model.open`. Choosing the
 * person's tab calls `model.signIn(null)`, and that tab is never marked open. `Tab` keeps its own
 * focus flag, so the remote's highlight takes over from the open styling.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The row of sections the signed-in profile may open, with the open one marked, and who is watching. */
@Composable
fun TabBar(model: AppModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On a narrow screen the tabs scroll sideways; who is watching stays at the end.
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tabs follow the order of `Section.entries`, and the signed-in profile decides which
            // ones appear.
            Section.entries.filter { model.canOpen(it) }.forEach { section ->
                Tab(section.title, section == model.section) { model.open(section) }
            }
        }
        // No person tab shows when no one is active.
        model.store.active?.let { who ->
            Tab(who.avatarText + "  " + who.name, false) { model.signIn(null) }
        }
        // A fixed gap after the last tab.
        Spacer(Modifier.width(12.dp))
    }
}

@Composable
private fun Tab(label: String, open: Boolean, onClick: () -> Unit) {
    // Focus is tracked here, and it outranks the open state in both text and background. A focused
    // open tab is black on the accent colour, still bold; an open one without focus uses the
    // heading colour on `Skin.brighter`.
    var focused by remember { mutableStateOf(false) }
    Text(
        label,
        color = when {
            focused -> Color.Black
            open -> Skin.heading
            else -> Skin.soft
        },
        fontSize = 20.sp,
        fontWeight = if (open) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(20.dp))
            .background(
                when {
                    focused -> Skin.accent
                    open -> Skin.brighter
                    else -> Color.Transparent
                },
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    )
}
