/*
 * Renders a text field bound to the caller's birthday state.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ProfileEditorBirthdayItem(
    row: Modifier,
    birthday: MutableState<String>,
) {
    // take(10) keeps only the first ten characters, the length of 25/12/2015; the date format
    // itself is not checked.
    TextEntry(
        value = birthday.value,
        onChange = { input -> birthday.value = input.take(10) },
        label = "Birthday, like 25/12/2015 (optional)",
        modifier = row,
    )
}
