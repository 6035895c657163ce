/*
 * Holds one profile's settings as an immutable record, covering identity, access lists, a time
 * window, limits and hidden content per IPTV kind. allowedNow admits admins and unscheduled
 * profiles at any time and otherwise checks the minute against the window. hiddenFor picks the
 * hidden list for a kind.
 */
package controly

data class Profile(
    val id: String,
    val name: String,
    val avatar: String,
    val hue: Int,
    val admin: Boolean,
    val tabs: List<String> = emptyList(),
    val apps: List<String> = emptyList(),
    val scheduleOn: Boolean = false,
    val fromMinutes: Int = 420,
    val toMinutes: Int = 1140,
    val owner: Boolean = false,
    val pinHash: String = "",
    val askPin: Boolean = true,
    val allApps: Boolean = false,
    val settingsTabs: List<String> = emptyList(),
    val hiddenLive: List<String> = emptyList(),
    val hiddenMovies: List<String> = emptyList(),
    val hiddenSeries: List<String> = emptyList(),
    val maxVolume: Int = 100,
    val canSearch: Boolean = true,
    val canLights: Boolean = true,
    val homeLayout: List<String> = emptyList(),
    val hiddenTabs: List<String> = emptyList(),
    val dailyMinutes: Int = 0,
    val skin: String = "",
    val maxAge: Int = 99,
    val raw: String = "{}",
) {
    /** The avatar to show; one that isn't among [avatars] shows as 🙂. */
    val avatarText: String
        get() = avatar.takeIf { it in avatars } ?: "🙂"

    /**
     * The when has no else branch, so every IptvKind value needs a branch here for this to
     * compile.
     */
    fun hiddenFor(kind: IptvKind): List<String> = when (kind) {
        IptvKind.Live -> hiddenLive
        IptvKind.Movies -> hiddenMovies
        IptvKind.Series -> hiddenSeries
    }
    /**
     * With fromMinutes 1320 and toMinutes 360, minute 30 passes and 600 fails. Equal bounds give
     * an empty range, so no minute passes.
     */
    fun allowedNow(minutes: Int = currentMinutes()): Boolean {
        if (admin || !scheduleOn) return true
        // A window with fromMinutes > toMinutes wraps past midnight.
        val inWin = if (fromMinutes <= toMinutes) minutes in fromMinutes until toMinutes
        else (minutes >= fromMinutes || minutes < toMinutes)
        return inWin
    }
}
