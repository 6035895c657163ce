/*
 * Forwards to readyGamesFolder with the given model and adds nothing else.
 */
package controly

internal fun readyGamesFolderOnce(model: AppModel) = readyGamesFolder(model)
