/*
 * Shows one RetroArch option as a row whose value is the label of the stored choice, with the
 * option's detail beneath it. A click stores the choice after the current one, as cycle gives it,
 * into prefs.retroOptions.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One RetroArch option: each press moves to its next choice and saves it. */
@Composable
internal fun RetroOptionRow(option: RetroOption, choices: Map<String, String>, width: Modifier, model: AppModel) {
    // Nothing stored means the first choice, which leaves RetroArch's own setting.
    val chosen = choices[option.id] ?: ""
    // An id that isn't among the choices also shows the first choice's label. An option with no
    // choices shows an empty value.
    val label = option.choices.firstOrNull { it.first == chosen }?.second ?: option.choices.firstOrNull()?.second ?: ""
    Column(width) {
        SettingRow(
            title = option.title,
            value = label,
            modifier = width,
            onClick = {
                val prefs = model.store.prefs
                val next = option.choices.map { it.first }.cycle(chosen)
                model.store.savePrefs(prefs.copy(retroOptions = prefs.retroOptions.setRetroChoice(option.id, next)))
            },
        )
        // The detail text sits under the row in the page's grey.
        Text(option.detail, color = Color(0xFFB0B8C8), fontSize = 14.sp, modifier = Modifier.padding(start = 16.dp, bottom = 4.dp))
    }
}
