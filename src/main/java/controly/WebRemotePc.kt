package controly

/** Windows settings and control-panel pages, by key, as the command line that opens each. */
internal val windowsPages = mapOf(
    "saver" to listOf("rundll32.exe", "shell32.dll,Control_RunDLL", "desk.cpl,,1"),
    "power" to listOf("explorer.exe", "ms-settings:powersleep"),
    "display" to listOf("explorer.exe", "ms-settings:display"),
    "sound" to listOf("explorer.exe", "ms-settings:sound"),
    "sounds" to listOf("rundll32.exe", "shell32.dll,Control_RunDLL", "mmsys.cpl"),
    "mirror" to listOf("explorer.exe", "ms-settings:project"))
