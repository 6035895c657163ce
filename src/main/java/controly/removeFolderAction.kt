package controly

/** Removes a saved folder from the Files page (offered only to those who manage). */
fun removeFolderAction(model: AppModel, folder: MediaFolder): () -> Unit = {
    // Matched by the exact path, as the web remote removes it.
    model.store.saveFolders(model.store.folders.filterNot { it.path == folder.path })
    model.notice = "Removed: " + folder.name
}
