package controly

import java.io.File
import java.nio.file.Files

/**
 * Makes [to] the games folder. With [move], what is in the old folder moves across first
 * and the last played games are pointed at their new place; the answer counts what moved.
 */
internal fun changeGamesFolder(model: AppModel, to: File, move: Boolean): MoveResult {
    var moved = 0
    var kept = 0
    val from = model.store.prefs.gamesFolder.takeIf { it.isNotBlank() }?.let(::File)
    if (move && from != null && from.isDirectory && from.canonicalFile != to.canonicalFile) {
        to.mkdirs()
        val target = to.canonicalPath + File.separator
        from.listFiles()?.forEach { entry ->
            val into = File(to, entry.name)
            // An entry that holds the new folder stays, and a name already in the new folder is
            // never overwritten.
            if (target.startsWith(entry.canonicalPath + File.separator) || into.exists()) { kept++; return@forEach }
            // A rename is instant on the same drive; across drives it is a copy, then a delete.
            val done = runCatching { Files.move(entry.toPath(), into.toPath()) }.isSuccess ||
                runCatching { entry.copyRecursively(into) && entry.deleteRecursively() }.getOrDefault(false)
            if (done) moved++ else kept++
        }
        model.store.movedGames(from, to)
    }
    model.store.savePrefs(model.store.prefs.copy(gamesFolder = to.path))
    readyGamesFolder(model)
    return MoveResult(moved, kept)
}
