package controly

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

/** While something inside is highlighted, the Menu key opens [open], its options. */
fun Modifier.optionsOnHighlight(open: () -> Unit): Modifier = onFocusChanged {
    if (it.hasFocus) HighlightedOptions.current = open
    else if (HighlightedOptions.current === open) HighlightedOptions.current = null
}
