package controly

import java.io.File

/**
 * Gives the games folder a folder for each console that isn't hidden, named as ConsoleOf
 * looks for them ("games/SNES/..."), so it's plain where each console's games go. Does
 * nothing while no games folder is chosen.
 */
internal fun readyGamesFolder(model: AppModel) {
    val root = model.store.prefs.gamesFolder.takeIf { it.isNotBlank() }?.let(::File) ?: return
    val hidden = hiddenConsoles(model.store.prefs.hiddenConsoles)
    gameSystems.filter { it.id !in hidden }.forEach { File(root, it.folder).mkdirs() }
}
