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
        // Without manage rights there is no remove action; each remembered action is rebuilt when
        // model or folder changes.
        val removeAction = if (model.canManage) remember(model, folder) { removeFolderAction(model, folder) } else null
        val signInAction = remember(model, folder) { signInFolderAction(model, folder) }
        val openAction = remember(model, folder) { openFolderAction(model, folder) }

        FolderTile(
            title, icon, path,
            removeAction,
            signInAction,
            openAction,
        )
    }
}
