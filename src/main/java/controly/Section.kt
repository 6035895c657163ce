/*
 * Names the app's main screens with their display titles; Files shows as Network, and Settings
 * shows as an icon.
 */
package controly

/** The app's main screens. */
enum class Section(val title: String) {
    Home("Home"),
    Apps("Apps"),
    LiveTv("Live TV"),
    Cameras("Cameras"),
    Radio("Radio"),
    Web("Web"),
    Ask("Ask"),
    Learn("Learn"),
    Stories("Stories"),
    Games("Games"),
    Files("Network"),
    Settings("⚙️"),
}
