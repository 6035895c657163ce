/*
 * Shows the draft Profile's daily viewing limit. It writes back whatever cycle returns for
 * dailyLimits into the shared draft.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The profile editor's Screen time row (cycles the daily viewing limit). */
@Composable
internal fun LazyItemScope.ProfileEditorScreenTimeItem(
    row: Modifier,
    draft: MutableState<Profile>,
) {
    // Zero minutes is the no-limit case, so 0 shows "No limit" while 45 would show "45 minutes".
    val value = if (draft.value.dailyMinutes == 0) "No limit" else "${draft.value.dailyMinutes} minutes"
    SettingRow("Screen time each day", value, row) {
        draft.value = draft.value.copy(dailyMinutes = dailyLimits.cycle(draft.value.dailyMinutes))
    }
}
