package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The card a popup is drawn on: [width] wide, in the skin's panel colour,
 * scrolling when it is taller than the screen, and keeping the highlight inside.
 */
@Composable
fun Panel(width: Dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.width(width)
            .background(Skin.panel, RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState())
            .holdsHighlight()
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}
