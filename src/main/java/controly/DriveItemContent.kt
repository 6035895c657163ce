/*
 * Draws the grid cell at an index of a drive list as a FolderTile with an open action but no
 * remove or sign-in action.
 */
package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File

internal class DriveItemContent(
    private val items: List<File>,
    private val model: AppModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val volume = items[index]
        val path = volume.path
        // A path such as E:\ gives "USB drive E:"; a path shorter than two characters is kept
        // whole.
        val title = "USB drive ${path.take(2)}"
        val icon = "💾"
        val openAction = remember(model, volume) { driveAction(model, volume) }

        FolderTile(
            title, icon, path,
            null,
            null,
            openAction,
        )
    }
}
