/*
 * Turns each emitted Boolean into a window placement: true makes the window full screen, and false
 * makes it floating.
 */
package controly

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

internal class PlacementCollector(private val windowState: WindowState) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        windowState.placement = if (value) WindowPlacement.Fullscreen else WindowPlacement.Floating
    }
}
