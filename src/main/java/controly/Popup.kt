package controly

import androidx.compose.runtime.Composable

/** Composable content to be shown as a popup. */
class Popup(val content: @Composable () -> Unit)
