/*
 * Mirrors model.fullScreen onto the window's placement by collecting its snapshot changes through
 * PlacementCollector, suspending until cancelled.
 */
package controly

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

internal suspend fun watchFullScreen(model: AppModel, windowState: WindowState) { snapshotFlow { model.fullScreen }.collect(PlacementCollector(windowState)) }
