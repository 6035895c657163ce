package controly

import java.io.File

/** Opens the games folder on the PC's screen, ready for games to be copied in. Answers with a line to show. */
internal fun openGamesFolder(model: AppModel): String {
    val folder = model.store.prefs.gamesFolder.takeIf { it.isNotBlank() }?.let(::File)
        ?: return "Choose a games folder first."
    readyGamesFolder(model)
    return runCatching {
        folder.mkdirs()
        ProcessBuilder("explorer.exe", folder.path).start()
        "The games folder is open on the PC."
    }.getOrElse { "The PC couldn't open the games folder." }
}
