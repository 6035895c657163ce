/*
 * Describes each Settings tab with a display title, an icon, a one-line blurb and a permission
 * name, and several tabs share one permission name.
 */
package controly

/** The smaller groups inside Settings, each with its title, icon, short description and required permission. */
internal enum class SettingsTab(val title: String, val icon: String, val blurb: String, val permission: String) {
    General("General", "⚙️", "Look, clock and weather", "General"),
    Iptv("IPTV", "📺", "Sound, captions and login", "Iptv"),
    /**
     * Requires the same Iptv permission as the IPTV tab.
     */
    FreeChannels("Free TV", "🌍", "Channels, guide and apps", "Iptv"),
    Ai("Ask AI", "🤖", "Questions and new stories", "Ai"),
    Lights("Smart home", "🏠", "Tapo and Home Assistant", "Lights"),
    /**
     * This tab and the next two all require the Web permission.
     */
    Casting("Casting", "📡", "Send video to this PC", "Web"),
    MobileApp("Mobile App", "📲", "Pair phones, mirror their screens", "Web"),
    WebRemotePage("Web Remote", "🌐", "Browser page and UPnP", "Web"),
    Windows("Windows", "🖥", "Screen, sound and power", "Windows"),
    Profiles("Profiles", "👪", "Who can watch what", "Profiles"),
    /**
     * System, Upkeep and About all require the System permission.
     */
    System("This PC", "💻", "Name and controls", "System"),
    Upkeep("Updates & backup", "💾", "New versions and backup", "System"),
    About("About", "ℹ️", "Privacy and health checks", "System"),
}
