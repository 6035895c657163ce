package controly

import java.io.File

/** Opens a saved folder from the Files page's first grid, as the first step of the trail. */
fun openFolderAction(model: AppModel, folder: MediaFolder): () -> Unit = {
    model.files.trail = model.files.trail + File(folder.path)
}
