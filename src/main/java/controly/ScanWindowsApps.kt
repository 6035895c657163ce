package controly

import java.io.File

/**
 * The apps in this PC's Start menu, for everyone and for this user: one a shortcut, its id "win:"
 * and the shortcut's place in the menu. Uninstallers and help files are left out.
 */
fun scanWindowsApps(): List<WindowsApp> {
    val menus = listOfNotNull(System.getenv("ProgramData"), System.getenv("APPDATA"))
        .map { File(it, "Microsoft/Windows/Start Menu/Programs") }
        .filter { it.isDirectory }
    return menus.flatMap { menu ->
        menu.walkTopDown().filter { it.isFile && it.extension.equals("lnk", ignoreCase = true) }
            .filterNot { it.nameWithoutExtension.contains("uninstall", ignoreCase = true) }
            .map { WindowsApp("win:" + it.relativeTo(menu).path.lowercase(), it.nameWithoutExtension, it, null) }
    }.distinctBy { it.id }.sortedBy { it.label.lowercase() }
}
