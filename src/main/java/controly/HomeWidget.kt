package controly

/**
 * The movable groups shown on the Home page.
 */
enum class HomeWidget(
    val id: String,     // Stable key, looked up by byId.
    val icon: String,   // Emoji shown with the title.
    val title: String,  // The words on its tile.
    val hint: String,   // A short description of the group.
    val width: Int,     // Tile width. Zero means it takes a row of its own.
) {
    Weather("weather", "🌤️", "Weather & clock", "The time, today's weather and the next three days", 300),
    Calendar("calendar", "📅", "Diary", "Today's and tomorrow's events", 370),
    Chores("chores", "✅", "To-do list", "Today's list to tick off", 300),
    Countdown("countdown", "🎉", "Coming up", "Birthdays and events, with the days to go", 300),
    Lights("lights", "💡", "Lights", "Opens the light switches", 170),
    LiveTv("livetv", "📺", "Live TV", "Jump to Live TV", 170),
    /**
     * Width 0 makes ownRow true. The other widths belong to tiles that share a row.
     */
    Apps("apps", "▦", "My apps", "The apps you chose for Home", width = 0),
    Learn("learn", "🎓", "Learn", "Jump to the learning games", 170),
    Continue("continue", "▶", "Continue watching", "Films and episodes you stopped part-way", width = 0),
    OnNow("onnow", "📺", "What's on now", "What is showing on your favourite channels", width = 0),
    Watchlist("watchlist", "🕒", "Watch later", "Films and series you saved for later", width = 0),
    Games("games", "🎮", "Recently played games", "Your last games, with their box art", width = 0),
    Buttons("buttons", "🔘", "Home buttons", "Your own buttons that call a web address", width = 0),
    Notifications("notifications", "🔔", "Notifications", "Recordings, doorbell and other messages", width = 0),
    Scenes("scenes", "🎬", "Scenes", "One button for movie mode, bedtime and so on", width = 0);

    /** True when the tile takes a row of its own. */
    val ownRow: Boolean get() = width == 0

    companion object {
        /**
         * Matches the id exactly, case included, and returns null for an unknown id, so changing
         * an id string stops lookups by the old one. If two entries shared an id, the first
         * declared would win.
         */
        fun byId(id: String): HomeWidget? = entries.firstOrNull { it.id == id }
    }
}
