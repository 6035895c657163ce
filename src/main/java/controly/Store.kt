package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Parses stored favourites, skipping entries that aren't objects, have an unknown
 *  kind or a blank id. */
fun favouritesFrom(array: JSONArray): List<Favourite> =
    (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { o ->
        val kind = IptvKind.entries.find { it.name == o.optString("k") } ?: return@mapNotNull null
        val id = o.optString("id")
        // Blank ids are dropped, and a missing "e" falls back to "mp4".
        if (id.isBlank()) null
        else Favourite(kind, id, o.optString("n"), o.optString("l"), o.optString("e", "mp4"))
    }

/**
 * These keys must match the ones favouritesFrom reads.
 */
fun favouritesTo(list: List<Favourite>) = JSONArray(
    list.map {
        JSONObject().put("k", it.kind.name).put("id", it.id)
            .put("n", it.name).put("l", it.logo).put("e", it.extension)
    },
)

/**
 * Unlike favouritesFrom, one bad entry (not an object, or without "k") discards the whole list, as
 * does text that can't be parsed.
 */
fun continueFrom(text: String): List<ContinueItem> = runCatching {
    val array = JSONArray(text)
    (0 until array.length()).map { array.getJSONObject(it) }.map {
        ContinueItem(
            it.getString("k"), it.optString("t"), it.optString("u"), it.optString("s"),
            it.optString("p"), it.optLong("pos"), it.optLong("dur"), it.optLong("at"),
        )
    }
}.getOrDefault(emptyList())

/**
 * These keys must match the ones continueFrom reads.
 */
fun continueTo(list: List<ContinueItem>): String = JSONArray(
    list.map {
        JSONObject().put("k", it.key).put("t", it.title).put("u", it.url)
            .put("s", it.series).put("p", it.poster)
            .put("pos", it.positionMs).put("dur", it.durationMs).put("at", it.time)
    },
).toString()

/** Parses the saved radio favourites; entries that aren't objects or have no address are skipped. */
fun stationsFrom(array: JSONArray): List<RadioStation> =
    (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        .filter { it.optString("u").isNotBlank() }
        .map { RadioStation(it.optString("id"), it.optString("n"), it.optString("u"), it.optString("i"), it.optString("c")) }

/**
 * These keys must match the ones stationsFrom reads.
 */
fun stationsTo(list: List<RadioStation>) = JSONArray(
    list.map {
        JSONObject().put("id", it.id).put("n", it.name).put("u", it.url).put("i", it.icon).put("c", it.country)
    },
)

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }


/** Saves the whole setup as one JSON file the TV writes for itself. */
class Store(
    private val file: File =
        File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "ControlyTV/config.json"),
) {
    /**
     * A missing, unreadable or malformed file gives an empty object, so the TV starts from
     * defaults instead of failing.
     */
    private val json: JSONObject = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

    /** Per-profile notes. Each user has their own saved list. */
    private val data: JSONObject = json.optJSONObject("data") ?: JSONObject().also { json.put("data", it) }

    /** Bumped on every change, so anything reading the store redraws. */
    private var version by mutableStateOf(0)

    /** Who is watching right now. Null means nobody has been chosen yet. */
    var activeId by mutableStateOf<String?>(null)

    var iptv by mutableStateOf(
        json.optJSONObject("iptv")?.let {
            IptvConfig(it.optString("server"), it.optString("username"), it.optString("password"))
        } ?: IptvConfig(),
    )
        private set

    var prefs by mutableStateOf(Prefs().with(json.optJSONObject("prefs") ?: JSONObject()))
        private set

    var profiles by mutableStateOf(profilesFromJson(json.optJSONArray("profiles") ?: JSONArray()))
        private set

    /**
     * A PIN counts as set whenever a non-empty hash is stored.
     */
    var hasPin by mutableStateOf(json.optString("pinHash").isNotEmpty())
        private set

    var hidden by mutableStateOf(
        IptvKind.entries.associateWith { kind ->
            json.optJSONObject("hidden")?.optJSONArray(kind.name).strings().toSet()
        },
    )
        private set

    /** App ids shown in the launcher, in the order the user chose. */
    var homeApps by mutableStateOf(json.optJSONArray("homeApps").strings())
        private set

    var sites by mutableStateOf(pairs("sites").map { Site(it.first, it.second) })
        private set
    var folders by mutableStateOf(
        json.optJSONArray("folders")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
                // The short keys "n", "v", "u" and "s" must match those written in saveFolders.
                MediaFolder(it.optString("n"), it.optString("v"), it.optString("u"), it.optString("s"))
            }
        } ?: emptyList(),
    )
        private set

    /** Set once this TV is erased, so no later save writes the file back. */
    private var erased = false

    init {
        // Runs after every property above has been read from the file, so migrated values land
        // alongside the loaded ones.
        migrateFirstVersion()
        Notifications.attach(folder)
        CrashLog.attach(folder)
        Licence.folder = folder
        Skin.chosen = prefs.skin
    }

    /**
     * Move settings saved by the first version into the per-profile data
     * format. Only does anything while the old keys are still present.
     */
    private fun migrateFirstVersion() {
        var changed = false
        // Old favourites are stored as text under the unprefixed key. read() falls back to that
        // key only for the owner, so only the owner sees them after the move.
        json.optJSONArray("favourites")?.let {
            data.put("iptv_favourites", it.toString())
            json.remove("favourites")
            changed = true
        }
        json.optJSONArray("radio")?.let {
            data.put("radio_favs", it.toString())
            json.remove("radio")
            changed = true
        }
        json.optJSONObject("resume")?.let { old ->
            val places = JSONObject()
            for (key in old.keys()) {
                val next = when {
                    key.startsWith("Movies:") -> "movie:" + key.removePrefix("Movies:")
                    key.startsWith("Episode:") -> "ep:" + key.removePrefix("Episode:")
                    else -> key
                }
                // Entries use the layout [position, duration, saved at]. The old format held only
                // a position, so duration is 0. For example, "Movies:42" becomes "movie:42" with
                // [position, 0, now].
                places.put(next, JSONArray().put(old.optLong(key)).put(0L).put(System.currentTimeMillis()))
            }
            data.put("resume_positions", places.toString())
            json.remove("resume")
            changed = true
        }
        // The radio country used to sit in its own spot. Preferences
        // are where it belongs now, so move the choice across.
        if (json.has("radioCountry")) {
            // Prefs.with merges this single key into the preferences already loaded, so this step
            // needs prefs initialised first.
            prefs = prefs.with(org.json.JSONObject().put("radioCountry", json.optString("radioCountry")))
            json.put("prefs", prefs.toJson())
            json.remove("radioCountry")
            changed = true
        }
        if (changed) save()
    }

    // --- Shared TV setup, valid for every profile ---

    var volume: Int
        get() = json.optInt("volume", 80)
        set(value) {
            // Only changes the in-memory object and bumps nothing. It reaches the file with the
            // next save made by any other change.
            json.put("volume", value)
        }

    /** The profile currently chosen. */
    val active: Profile? get() = profiles.firstOrNull { it.id == activeId }

    /** The day this profile last had its birthday greeted, so once a day is enough. */
    fun birthdayShownOn(profileId: String): String =
        json.optJSONObject("birthdayShown")?.optString(profileId) ?: ""

    /**
     * JSONObject.put returns the same object, so the updated map is what gets stored.
     */
    fun markBirthdayShown(profileId: String, date: String) {
        val shown = json.optJSONObject("birthdayShown") ?: JSONObject()
        json.put("birthdayShown", shown.put(profileId, date)); save()
    }

    /** Every entry in the shared data object, each profile's own keys included. */
    fun allData(): Map<String, String> = data.keys().asSequence().associateWith { data.optString(it) }

    /** The PIN's salt and hash, for moving the PIN to another TV. Null when no PIN is set. */
    fun exportPin(): Pair<String, String>? =
        if (!hasPin) null else json.optString("pinSalt") to json.optString("pinHash")

    /** The cloud backup state, kept under "cloud". */
    val backup: BackupState
        get() { version; return BackupState.from(json.optJSONObject("cloud")) }

    /**
     * The version bump makes readers of backup redraw.
     */
    fun saveBackup(state: BackupState) {
        json.put("cloud", state.toJson()); version++; save()
    }

    /** The shared value putData wrote under [name], or empty; reading version redraws on change. */
    fun saved(name: String): String { version; return data.optString(name) }

    fun putData(name: String, value: String) {
        data.put(name, value)
        version++
        save()
    }

    // --- Each profile's own saved list, progress and favourites ---

    private fun readFavourites(key: String): List<Favourite> =
        runCatching { favouritesFrom(JSONArray(read(key))) }.getOrDefault(emptyList())

    val favourites: List<Favourite> get() = readFavourites("iptv_favourites")

    /** The current profile's watch list. */
    val watchlist: List<Favourite> get() = readFavourites("watchlist")

    /**
     * Every profile's watch list together with the current profile's own
     * watch list and favourites, each title once.
     */
    fun everyonesSaved(): List<Favourite> {
        // Matches the unprefixed list and every profile's "watchlist_<id>", not only the current
        // one.
        val lists = data.keys().asSequence()
            .filter { it == "watchlist" || it.startsWith("watchlist_") }
            .toList()
        val all = lists.flatMap { name ->
            runCatching { favouritesFrom(JSONArray(data.optString(name))) }.getOrDefault(emptyList())
        }
        // distinctBy keeps the first occurrence. The current profile's watch list wins over other
        // profiles' copies, and those win over favourites.
        return (watchlist + all + favourites).distinctBy { it.key }
    }

    fun isFavourite(key: String) = favourites.any { it.key == key }

    fun toggle(favourite: Favourite) {
        val current = favourites
        // Titles are matched by key, so toggling an existing key removes every entry with that
        // key.
        val next = if (current.any { it.key == favourite.key }) current.filterNot { it.key == favourite.key } else current + favourite
        write("iptv_favourites", favouritesTo(next).toString())
    }

    /** Add or remove a title on the watch list. Returns true when it was added. */
    fun toggleWatchlist(favourite: Favourite): Boolean {
        val current = watchlist
        val adding = current.none { it.key == favourite.key }
        val next = if (adding) current + favourite else current.filterNot { it.key == favourite.key }
        write("watchlist", favouritesTo(next).toString())
        return adding
    }

    val radioFavourites: List<RadioStation>
        get() = runCatching { stationsFrom(JSONArray(read("radio_favs"))) }.getOrDefault(emptyList())

    fun toggleRadio(station: RadioStation) {
        val current = radioFavourites
        // Stations are matched by URL alone.
        val next = if (current.any { it.url == station.url }) current.filterNot { it.url == station.url } else current + station
        write("radio_favs", stationsTo(next).toString())
    }

    val continueItems: List<ContinueItem> get() = continueFrom(read("continue_items"))

    /** Keys of the titles watched to the end. */
    val watched: Set<String>
        get() = read("watched_keys").split("\n").filter { it.isNotBlank() }.toSet()

    /** Keys of the titles that have been started but not finished. */
    val started: Set<String>
        get() = read("started_keys").split("\n").filter { it.isNotBlank() }.toSet()

    /**
     * Parses a fresh copy on every read, so changes to it only last once written back under
     * "resume_positions".
     */
    private val places: JSONObject
        get() = runCatching { JSONObject(read("resume_positions")) }.getOrDefault(JSONObject())

    /** How far a movie or episode has been watched, by its key. */
    fun resumePosition(key: String): Long = places.optJSONArray(key)?.optLong(0) ?: 0

    /** Mark keys as started, skipping empty ones and ones already watched. */
    private fun markStarted(vararg keys: String) {
        // Returns before writing when nothing is new, which includes the case where every key was
        // empty or already watched. This avoids a version bump and a save.
        val fresh = keys.filter { it.isNotEmpty() && it !in watched }
        if (started.containsAll(fresh)) return
        write("started_keys", (started + fresh).joinToString("\n"))
    }

    /**
     * Mark a title as watched and no longer in progress, keeping its series
     * (if any) among the started ones.
     */
    private fun markWatched(key: String, series: String) {
        write("watched_keys", (watched + key).joinToString("\n"))
        // The series is added to the started set even if it was not there before. An empty series
        // adds nothing.
        val finishedAndGone = (started - key) + listOfNotNull(series.ifEmpty { null })
        write("started_keys", finishedAndGone.joinToString("\n"))
        // Finished, so it comes off the watch list instead of sitting there as
        // though it is still to be watched.
        val wanted = watchlist
        // Only movies are taken off the watch list, matched by the key format "movie:<id>".
        if (wanted.any { it.kind == IptvKind.Movies && "movie:" + it.id == key }) {
            write("watchlist", favouritesTo(wanted.filterNot { it.kind == IptvKind.Movies && "movie:" + it.id == key }).toString())
        }
    }

    /**
     * Remember how far something was watched. The last minute counts as
     * finished.
     */
    fun saveProgress(video: Watching.Video, position: Long, duration: Long) {
        if (duration <= 0 || video.key.isEmpty() || video.isCast()) return
        // Without remembered places, only finishing something is recorded.
        if (!prefs.rememberPlace && position < duration - 60_000) return
        // The finished branch is checked first. A position past both thresholds counts as
        // finished, not as in progress.
        when {
            position >= duration - 60_000 -> {
                val resume = places
                resume.remove(video.key)
                write("resume_positions", resume.toString())
                write("continue_items", continueTo(continueItems.filterNot { it.key == video.key }))
                // Marked as seen, so it is ticked rather than buried among the
                // things left to watch.
                markWatched(video.key, video.series)
            }
            // Worth remembering once it has properly started rather than
            // merely opened.
            position > 30_000 -> {
                val resume = places
                resume.put(video.key, JSONArray().put(position).put(duration).put(System.currentTimeMillis()))
                write("resume_positions", resume.toString())
                // Keeps one entry per series, so a newer episode replaces the older one. With no
                // series, only the same key is dropped.
                val rest = continueItems.filter {
                    it.key != video.key && (video.series.isEmpty() || it.series != video.series)
                }
                val entry = ContinueItem(
                    video.key, video.title, video.url, video.series, video.poster,
                    position, duration, System.currentTimeMillis(),
                )
                // Newest first, capped at 20 entries.
                write("continue_items", continueTo((listOf(entry) + rest).take(20)))
                // Admin profiles are never written to the activity log.
                active?.takeIf { !it.admin }?.let { ActivityLog.watched(this, it.id, video.title) }
                markStarted(video.key, video.series)
            }
        }
    }

    /** Every show's intro end together, for the screen that edits them all. */
    var allIntroEnds: org.json.JSONObject
        get() = introEnds
        set(value) {
            val current = introEnds
            // Merges into the saved values. Entries of zero or less are skipped rather than
            // removed, so this setter cannot clear a saved intro end.
            value.keys().forEach { series ->
                val end = value.optLong(series)
                // An intro of nothing is no intro.
                if (end > 0) current.put(series, end)
            }
            json.put("introEnds", current.toString()); save()
        }

    /** Where the intro to a show's episodes ends, once seen. */
    private val introEnds: org.json.JSONObject
        get() = runCatching { org.json.JSONObject(json.optString("introEnds", "{}")) }.getOrDefault(org.json.JSONObject())

    /**
     * A missing series reads as 0, which becomes null.
     */
    fun introEnd(series: String): Long? = introEnds.optLong(series).takeIf { it > 0 }

    fun rememberIntroEnd(series: String, end: Long) {
        json.put("introEnds", introEnds.put(series, end).toString()); save()
    }

    /** The folder the settings file sits in, which is a natural home for anything else we keep. */
    val folder: java.io.File get() = file.absoluteFile.parentFile

    val stories: StoryStore by lazy { StoryStore(folder) }

    // --- Free TV, a second live list that is not the paid one ---

    val freeTv: FreeTvConfig
        get() { version; return FreeTvConfig.from(json.optJSONObject("freetv")) }

    fun saveFreeTv(config: FreeTvConfig) {
        json.put("freetv", config.toJson()); version++; save()
    }

    val freeTvFiles: FreeTvFiles by lazy { FreeTvFiles(File(folder, "freetv")) }

    val freeGuides: FreeGuideFiles by lazy { FreeGuideFiles(File(folder, "freetv-guides")) }

    /** Channels saved from the free list, per profile. */
    val freeFavourites: Set<String>
        get() = read("free_favourites").split("\n").filter { it.isNotBlank() }.toSet()

    fun saveFreeFavourites(keys: Set<String>) = write("free_favourites", keys.joinToString("\n"))

    // --- The assistant, and its key ---

    /** The key for the chosen provider. Each one's key is kept under its own name, so switching does not lose it. */
    fun aiKey(providerId: String = prefs.aiProvider): String = version.let {
        // Reading version makes Compose readers redraw after saveAiKey.
        json.optJSONObject("aiKeys")?.optString(providerId) ?: ""
    }

    fun saveAiKey(providerId: String, key: String) {
        val keys = json.optJSONObject("aiKeys") ?: JSONObject()
        // A blank key removes the provider's entry. Other keys are stored trimmed.
        if (key.isBlank()) keys.remove(providerId) else keys.put(providerId, key.trim())
        json.put("aiKeys", keys); version++; save()
    }

    /** The provider, model and key for the next question. Null when there is no key yet. */
    val aiConfig: AiConfig?
        get() = aiKey().takeIf { it.isNotBlank() }?.let { AiConfig(AiProvider.fromId(prefs.aiProvider), prefs.aiModel, it) }

    /**
     * Secrets are decrypted on every read and encrypted again in saveRemote.
     */
    val remote: RemoteConfig
        get() { version; return RemoteConfig.from(json.optJSONObject("remoteAccess"), Secrets::unlock) }

    /** Save the remote settings, passing their secrets through [Secrets] on the way to the file. */
    @Synchronized
    fun saveRemote(config: RemoteConfig) {
        json.put("remoteAccess", config.toJson(Secrets::lock))
        version++
        save()
    }

    // --- Paired phones ---

    /** The paired phones, kept under "phonesTls"; their changes are saved as they happen. */
    val phoneBook: PhoneBook by lazy {
        // PhoneBook gets a reader, a writer that bumps version and saves, and the current pinMark.
        // pinMark changes with every new PIN.
        PhoneBook({ json.optString("phonesTls") }, { json.put("phonesTls", it); version++; save() }, { pinMark })
    }

    val phones: List<PairedPhone>
        get() { version; return phoneBook.all() }

    /** The player's light look, or empty for the dark one. */
    var playerLight: String
        get() = json.optString("playerLight")
        set(value) { json.put("playerLight", value); version++; save() }

    /** Whether the files come up as big tiles rather than a list. */
    var filesGrid: Boolean
        get() { version; return json.optBoolean("filesGrid", false) }
        set(value) { json.put("filesGrid", value); version++; save() }

    /** Whether the live view is on, which is the default. */
    var liveView: Boolean
        get() { version; return json.optBoolean("liveView", true) }
        set(value) { json.put("liveView", value); version++; save() }

    /** The chosen cinema settings. */
    var cinema: CinemaChoice
        get() { version; return CinemaChoice.from(json.optJSONObject("cinema")) }
        set(value) { json.put("cinema", value.toJson()); version++; save() }

    /**
     * Delete this TV's settings files and saved folders, and stop any
     * later save from writing the settings back.
     */
    @Synchronized
    fun erase() {
        // Set before any file is deleted. save is synchronized on the same lock and returns early
        // from now on, so the settings cannot be written back.
        erased = true
        // The name prefix also covers the ".tmp" file save writes beside the settings file.
        folder.listFiles().orEmpty().filter { it.isFile && (it.name.startsWith(file.name) || it.name == "checkin.json" || it.name == "notifications.json" || it.name == "retroarch-controly.cfg") }.forEach { it.delete() }
        listOf("stories", "classics", "freetv", "freetv-guides", "remote", "phone-tls", "crashes").forEach { File(folder, it).deleteRecursively() }
    }

    /**
     * Does not bump version, so readers are not redrawn by this change alone.
     */
    var setupDone: Boolean
        get() = json.optBoolean("setupDone")
        set(value) { json.put("setupDone", value); save() }

    /** The last alert mail address chosen, to prefill the next time. */
    var alertMail: String
        get() { version; return json.optString("alertMail") }
        set(value) { json.put("alertMail", value); version++; save() }

    /** Plex settings, kept as the one object it is. */
    var plexJson: JSONObject
        get() { version; return json.optJSONObject("plex") ?: JSONObject() }
        set(value) { json.put("plex", value); version++; save() }

    /** Ring settings, kept as one object. */
    var ringJson: JSONObject
        get() { version; return json.optJSONObject("ring") ?: JSONObject() }
        set(value) { json.put("ring", value); version++; save() }

    /** The home's own saved sign-ins, as text. */
    var signInsText: String
        get() = json.optString("signIns")
        set(value) { json.put("signIns", value); version++; save() }

    /** Home Assistant settings. */
    val homeAssistant: HaConfig
        get() { version; return HaConfig.from(json.optJSONObject("homeassistant")) }

    fun saveHomeAssistant(config: HaConfig) {
        json.put("homeassistant", config.toJson()); version++; save()
    }

    /** Read and decrypted once per change of the saved text. */
    private var camerasRead: Pair<String, CameraSetup>? = null

    val cameras: CameraSetup
        get() {
            version
            val text = json.optString("cameras")
            // Decryption runs only when the stored text differs from the text last parsed.
            camerasRead?.takeIf { it.first == text }?.let { return it.second }
            val read = CameraSetup.from(runCatching { JSONObject(text) }.getOrNull(), Secrets::unlock)
            camerasRead = text to read
            return read
        }

    fun saveCameras(setup: CameraSetup) {
        // Stored as a JSON string rather than an object. The getter parses it back.
        json.put("cameras", setup.toJson(lock = Secrets::lock).toString())
        version++; save()
    }

    /** This TV's own doorbell token: made once and kept. */
    val doorbellToken: String
        get() { version; return json.optString("doorbellToken").ifEmpty {
            // The first read creates a token and saves it, so this getter can write the file and
            // bump version.
            newDoorbellToken().also { saveDoorbellToken(it) }
        } }

    fun saveDoorbellToken(token: String) { json.put("doorbellToken", token); version++; save() }

    /** Tapo smart plugs. */
    val tapo: TapoConfig
        get() { version; return tapoFromJson(json.optString("tapo", "{}")) }

    fun saveTapo(config: TapoConfig) { json.put("tapo", tapoToJson(config)); version++; save() }

    /** Scheduled actions. */
    val scheduled: List<Scheduled>
        get() { version; return Schedule.parse(json.optString("scheduled", "[]")) }

    fun saveScheduled(list: List<Scheduled>) { json.put("scheduled", Schedule.toJson(list)); version++; save() }

    /** Series rules. */
    val series: List<SeriesRule>
        get() { version; return Series.parse(json.optString("series", "[]")) }

    fun saveSeries(list: List<SeriesRule>) { json.put("series", Series.toJson(list)); version++; save() }

    /** The current profile's recently played games, newest first. */
    val gamePlays: List<GamePlay>
        get() = GamePlays.parse(read("game_plays"))

    fun clearGamePlays() = write("game_plays", "[]")

    /**
     * A folder of games moved somewhere else, so every profile's last plays
     * that pointed into it are pointed at the same file in the new place,
     * where that file exists.
     */
    fun movedGames(from: java.io.File, to: java.io.File) {
        // The trailing separator keeps "/games" from matching "/games2/...". For example,
        // "/games/" is not a prefix of "/games2/x".
        val old = from.absolutePath.trimEnd(java.io.File.separatorChar) + java.io.File.separatorChar
        for ((key, raw) in allData()) {
            // Matches the unprefixed list and every profile's "game_plays_<id>".
            if (!key.startsWith("game_plays")) continue
            val plays = GamePlays.parse(raw)
            if (plays.isEmpty()) continue
            val carried = plays.map { play ->
                val relative = play.path.drop(old.length)
                val moved = java.io.File(to, relative)
                // The prefix check ignores case. A play is repointed only when the file exists at
                // the new place; otherwise it is kept as it was.
                if (play.path.startsWith(old, ignoreCase = true) && moved.isFile)
                    GamePlay(play.title, play.systemId, moved.absolutePath, play.raw, play.at) else play
            }
            // Saves once per matching list, whether or not any play changed.
            putData(key, GamePlays.toJson(carried))
        }
    }

    fun rememberGame(rom: Rom) {
        // Removes any earlier play of the same path, then puts the new one first, capped at 12.
        val plays = gamePlays.filterNot { it.path == rom.path }
        val play = GamePlay(rom.title, rom.systemId, rom.path, rom.raw, System.currentTimeMillis())
        write("game_plays", GamePlays.toJson((listOf(play) + plays).take(12)))
    }

    /** What the family is counting down to. */
    val events: List<FamilyEvent>
        get() { version; return Countdowns.parse(json.optString("events", "[]")) }

    fun saveEvents(list: List<FamilyEvent>) { json.put("events", Countdowns.toJson(list)); version++; save() }

    /** One-off reminders. */
    val reminders: List<Reminder>
        get() { version; return Reminders.parse(json.optString("reminders", "[]")) }

    fun saveReminders(list: List<Reminder>) { json.put("reminders", Reminders.toJson(list)); version++; save() }

    /** This week's chores, as JSON. */
    var choresJson: String
        get() { version; return json.optString("chores", "{}") }
        set(value) { json.put("chores", value); version++; save() }

    /** Stars and the rewards that buy them. */
    var starsJson: String
        get() { version; return json.optString("stars", "{}") }
        set(value) { json.put("stars", value); version++; save() }
    var rewardsJson: String
        get() { version; return json.optString("rewards", "[]") }
        set(value) { json.put("rewards", value); version++; save() }

    /** Best scores and the family's own words, kept once for the whole family. */
    var learnScoresJson: String
        get() { version; return json.optString("learnScores", "{}") }
        set(value) { json.put("learnScores", value); version++; save() }
    var learnWordsJson: String
        get() { version; return json.optString("learnWords", "{}") }
        set(value) { json.put("learnWords", value); version++; save() }
    var learnSound: Boolean
        get() { version; return json.optBoolean("learnSound", true) }
        set(value) { json.put("learnSound", value); version++; save() }

    // --- Screen time, one day at a time per profile ---

    private fun today(): String = LocalDate.now().toString()

    /** Seconds this profile has used today. It counts again tomorrow. */
    fun usedSecondsToday(id: String): Int {
        // The record holds only one day, under "d". On a new day, the old counts read as 0.
        val record = json.optJSONObject("screentime")?.takeIf { it.optString("d") == today() }
        return record?.optInt(id) ?: 0
    }

    /** Add watching time to a profile for today. */
    fun addScreenTime(id: String, seconds: Int) {
        // When the date has changed, a fresh record replaces yesterday's, dropping its counts and
        // extra minutes.
        val record = json.optJSONObject("screentime")?.takeIf { it.optString("d") == today() }
            ?: JSONObject().put("d", today())
        // Unlike grantTime, this does not bump version.
        record.put(id, record.optInt(id) + seconds)
        json.put("screentime", record)
        save()
    }

    /** Extra minutes a grown-up granted today, so the limit can be bent once. */
    fun extraMinutes(id: String): Int {
        val record = json.optJSONObject("screentime")?.takeIf { it.optString("d") == today() }
        return record?.optInt("x_$id") ?: 0
    }

    /** Give a profile more time today. */
    fun grantTime(id: String, minutes: Int) {
        val record = json.optJSONObject("screentime")?.takeIf { it.optString("d") == today() }
            ?: JSONObject().put("d", today())
        // Extra minutes share the day's record as "x_<id>", so they reset with the day as well.
        record.put("x_$id", record.optInt("x_$id") + minutes)
        json.put("screentime", record)
        version++; save()
    }

    /** Seconds left for one profile today, or null when it is not limited. */
    fun remainingSeconds(profile: Profile): Int? =
        if (profile.admin || profile.dailyMinutes <= 0) null
        else (profile.dailyMinutes + extraMinutes(profile.id)) * 60 - usedSecondsToday(profile.id)

    /** Why a profile may not sign in now, on the TV or the phone: outside its hours, or its screen time used up. */
    fun signInRefusal(profile: Profile): String? = when {
        !profile.allowedNow() -> "${profile.name} can use the app from ${formatMinutes(profile.fromMinutes)} to ${formatMinutes(profile.toMinutes)}."
        // A null from remainingSeconds passes; only zero or less is refused.
        remainingSeconds(profile)?.let { it <= 0 } == true -> "${profile.name} has used all of today's screen time."
        else -> null
    }

    fun saveIptv(config: IptvConfig) {
        iptv = config
        // The password is stored without trimming.
        json.put("iptv", JSONObject().put("server", config.server.trim()).put("username", config.username.trim()).put("password", config.password))
        save()
    }

    /**
     * Skin.chosen is kept in step with the saved skin, as in init.
     */
    fun savePrefs(value: Prefs) { prefs = value; Skin.chosen = value.skin; json.put("prefs", value.toJson()); save() }

    fun saveProfiles(list: List<Profile>) { profiles = list; json.put("profiles", profilesToJson(list)); save() }

    /**
     * Lowercase hex of SHA-256 over "salt:pin", 64 characters.
     */
    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    fun setPin(pin: String) {
        // 16 random bytes give a 32-character hex salt. It is new on every call, so pinMark
        // changes too.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        importPin(salt, hash(salt, pin))
    }

    /** Take a PIN that was set on another TV, so it opens this one the same way. */
    fun importPin(salt: String, pinHash: String) {
        // Stored exactly as given. checkPin can only match if the other TV used the same hashing.
        json.put("pinSalt", salt).put("pinHash", pinHash); hasPin = true; save()
    }

    /** The PIN's salt, which changes whenever a new PIN is set. Empty until a PIN is set. */
    val pinMark: String
        get() = json.optString("pinSalt")

    /**
     * Always false while no PIN is set.
     */
    fun checkPin(pin: String): Boolean = hasPin && hash(json.optString("pinSalt"), pin) == json.optString("pinHash")

    fun saveHidden(value: Map<IptvKind, Set<String>>) {
        hidden = value
        val out = JSONObject()
        for ((kind, ids) in value) out.put(kind.name, JSONArray(ids.toList()))
        json.put("hidden", out)
        save()
    }

    /** Apps that came up in the library but a family chose to keep private. */
    val unlistedApps: Set<String>
        get() = read("apps_hidden").split("\n").filter { it.isNotBlank() }.toSet()

    fun saveUnlistedApps(ids: Set<String>) {
        write("apps_hidden", ids.joinToString("\n"))
    }

    /** Apps added by hand, as name and path. */
    val extraApps: List<MediaFolder>
        get() { version; return pairs("extraApps").map { MediaFolder(it.first, it.second) } }

    fun saveExtraApps(list: List<MediaFolder>) {
        json.put("extraApps", pairsTo(list.map { it.name to it.path })); version++; save()
    }

    fun saveHomeApps(list: List<String>) { homeApps = list; json.put("homeApps", JSONArray(list)); save() }

    /** The buttons on the home screen. */
    val homeButtons: List<HomeButton>
        get() { version; return HomeButtons.parse(json.optString("homeButtons")) }

    fun saveHomeButtons(list: List<HomeButton>) { json.put("homeButtons", HomeButtons.toJson(list)); version++; save() }

    /** Home scenes, kept in the shared data rather than under a profile. */
    val scenes: List<HomeScene>
        get() = HomeScenes.parse(allData()["scenes"].orEmpty())

    fun saveScenes(list: List<HomeScene>) {
        // Stored unprefixed through putData, so every profile shares one list. It is cleaned
        // before saving.
        putData("scenes", HomeScenes.toJson(HomeScenes.clean(list)))
    }

    fun saveSites(list: List<Site>) { sites = list; json.put("sites", pairsTo(list.map { it.title to it.url })); save() }

    fun saveFolders(list: List<MediaFolder>) {
        folders = list
        json.put("folders", JSONArray(list.map { JSONObject().put("n", it.name).put("v", it.path).put("u", it.user).put("s", it.secret) }))
        save()
    }

    /** Write the file through a temporary copy, so a failed write never leaves half a file. */
    @Synchronized
    fun save() {
        // After erase, nothing reaches the disk.
        if (erased) return
        // Failures are swallowed. The in-memory state stays, and the next save writes it again in
        // full.
        runCatching {
            file.parentFile.mkdirs()
            // The temporary file sits in the same folder, so the move replaces the file within one
            // file system.
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.writeText(json.toString(2))
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Name and value pairs saved as a list of objects with "n" and "v". */
    private fun pairs(name: String): List<Pair<String, String>> {
        val array = json.optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { it.optString("n") to it.optString("v") }
    }

    private fun pairsTo(list: List<Pair<String, String>>): JSONArray =
        JSONArray(list.map { JSONObject().put("n", it.first).put("v", it.second) })

    // --- Per-profile notes. These never affect another user's saved list ---

    /** Prefix a name with the current user so each profile has its own data. */
    private fun mine(key: String): String = activeId?.let { "${key}_$it" } ?: key

    /** Read a note for the current user, falling back to the unprefixed one for the owner. */
    private fun read(key: String): String {
        version // make sure everything that reads stuff on the screen knows if it changes
        val own = mine(key)
        if (data.has(own)) return data.optString(own)
        // When the profile's own key exists, its value is used even if empty. A profile that is
        // not the owner and has no key of its own gets an empty string, so it never sees the
        // owner's unprefixed data.
        return if (active?.owner == true) data.optString(key) else ""
    }

    private fun write(key: String, value: String) {
        // Always writes the prefixed key. The owner's unprefixed value stays untouched as a
        // fallback until this first write.
        putData(mine(key), value)
    }

}
