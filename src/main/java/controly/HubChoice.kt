/*
 * Lists the hub sections, each pairing an icon emoji with its display label.
 */
package controly

enum class HubChoice(val icon: String, val label: String) {
    Live("📺", "Live TV"), Movies("🎬", "Movies"), Series("🍿", "Series"),
    Favourites("⭐", "Favourites"), Watchlist("🕒", "Watch later"), New("🆕", "New"),
    MovieNight("🎟️", "Movie night"), Recordings("⏺", "Recordings"), Search("🔍", "Search"),
    Free("🌍", "Free TV"), Plex("🎞️", "Plex"),
}
