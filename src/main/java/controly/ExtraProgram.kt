package controly

/**
 * Player and emulator programs that Controly uses but does not bundle.
 */
enum class ExtraProgram(
    val key: String,
    val title: String,
    /** The winget package id. */
    val wingetId: String,
    /** The program's own download page. */
    val page: String,
    /** What it is used for. */
    val why: String,
) {
    /**
     * The key is the short name, title the shown name, and why the text explaining why the program
     * is needed.
     */
    Vlc(
        key = "vlc",
        title = "VLC",
        wingetId = "VideoLAN.VLC",
        page = "https://www.videolan.org/vlc/download-windows.html",
        why = "Controly TV needs VLC (the 64-bit version) to play video and radio.",
    ),
    /**
     * Each entry keeps its winget id and download page together, so an entry can be installed by
     * id or fetched by hand.
     */
    RetroArch(
        key = "retroarch",
        title = "RetroArch",
        wingetId = "Libretro.RetroArch",
        page = "https://www.retroarch.com/?page=platforms",
        why = "Games are played in RetroArch, an emulator.",
    ),
}
