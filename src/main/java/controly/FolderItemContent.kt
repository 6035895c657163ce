package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Draws one folder tile for a grid index, which must be within items.
 */
internal class FolderItemContent(
    private val items: List<MediaFolder>,
    private val model: AppModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val folder = items[index]
        val title = folder.name
        // Paths starting with "\\" are network (UNC) shares
        val icon = if (folder.path.startsWith("\\\\")) "🌐" else "📁"
        val path = folder.path
        // Without manage rights there is no primary action; each remembered action is rebuilt when
        // model or folder changes.
        val primaryAction = if (model.canManage) remember(model, folder) { folderAction1(model, folder) } else null
        val secondaryAction = remember(model, folder) { folderAction2(model, folder) }
        val removeAction = remember(model, folder) { folderAction3(model, folder) }

        FolderTile(
            title, icon, path,
            primaryAction,
            secondaryAction,
            removeAction,
        )
    }
}
