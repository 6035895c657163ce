package controly

import androidx.compose.foundation.focusGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties

/**
 * Keeps the focus highlight inside this group: directional and next/previous
 * moves cannot leave it.
 */
fun Modifier.holdsHighlight(): Modifier =
    focusProperties { exit = { if (it in moves) FocusRequester.Cancel else FocusRequester.Default } }
        .focusGroup()

/**
 * Enter and Exit are not listed, so they still cross the group's edge as usual.
 */
private val moves = listOf(
    FocusDirection.Up, FocusDirection.Down, FocusDirection.Left,
    FocusDirection.Right, FocusDirection.Next, FocusDirection.Previous,
)
