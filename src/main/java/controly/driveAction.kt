package controly

import java.io.File

/** Opens a drive from the Files page's first grid, as the first step of the trail. */
fun driveAction(model: AppModel, drive: File): () -> Unit = {
    model.files.trail = model.files.trail + drive
}
