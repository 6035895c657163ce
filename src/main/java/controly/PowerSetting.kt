package controly

/** A power timeout: its title, its group and setting names, and the name used to change it. */
enum class PowerSetting(
    val title: String,
    val group: String,
    val setting: String,
    val change: String,
) {
    /**
     * Each timeout keeps its change name as well as its group and setting names, since they
     * differ.
     */
    ScreenOff(
        title = "Turn the screen off",
        group = "SUB_VIDEO",
        setting = "VIDEOIDLE",
        change = "monitor-timeout",
    ),
    Sleep(
        title = "Put the PC to sleep",
        group = "SUB_SLEEP",
        setting = "STANDBYIDLE",
        change = "standby-timeout",
    ),
}
