package controly

/**
 * Delegates to readyGamesFolder; running it only once is up to the caller.
 */
private fun readyGamesFolderOnce(model: AppModel) = readyGamesFolder(model)
