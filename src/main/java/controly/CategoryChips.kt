/*
 * Draws the provider's categories as a horizontal lazy row of rounded chips, one per category,
 * keyed by id. Choosing a chip calls choose with that category; the caller decides which is open
 * and passes it back as chosen, which marks it. Each chip keeps its own focus flag, which picks
 * its colours.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The provider's groups of one shelf as a row to choose from, the chosen one marked. */
@Composable
fun CategoryChips(categories: List<IptvCategory>, chosen: IptvCategory?, choose: (IptvCategory) -> Unit) {
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by id keeps each chip's remembered focus with its category when the list changes;
        // LazyRow needs these keys to be unique.
        items(categories, key = { it.id }) { category ->
            var focused by remember { mutableStateOf(false) }
            val open = category == chosen
            Text(
                category.name,
                color = when {
                    // Focus wins over being open: a focused chip is black on the accent colour
                    // even when it is the chosen one, which stays bold.
                    focused -> Color.Black
                    open -> Skin.heading
                    else -> Skin.ink
                },
                fontSize = 17.sp,
                fontWeight = if (open) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clip(RoundedCornerShape(18.dp))
                    .background(if (focused) Skin.accent else if (open) Skin.brighter else Skin.panel)
                    .onFocusChanged { focused = it.isFocused }
                    .clickable { choose(category) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
