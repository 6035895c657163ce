package controly

import java.io.File

/** The apps found on the PC and the ones added by hand, whose ids are "win:extra:" and their path. */
fun withExtras(found: List<WindowsApp>, extras: List<MediaFolder>): List<WindowsApp> =
    found + extras.map { WindowsApp("win:extra:" + it.path.lowercase(), it.name, File(it.path), null) }
