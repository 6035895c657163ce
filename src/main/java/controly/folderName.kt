package controly

/** The last part of a folder's address, as a name: "\\nas\Films" → "Films", "D:\" → "D:". */
fun folderName(path: String): String =
    path.trim().trimEnd('\\', '/').split('\\', '/').lastOrNull { it.isNotEmpty() } ?: path.trim()
