package controly

/**
 * The sections of the game screen. [Hub] is where it starts.
 */
enum class GamesView {
    /**
     * Hub is the value GamesPage starts at and returns to.
     */
    Hub, Consoles, Recent, Settings
}
