/*
 * Holds the program's screen state and the actions that change it, kept in Compose state so the UI
 * redraws when these fields change. Long jobs such as the backup, the update check and download,
 * and waiting for an outside window to close run in one coroutine scope on the main dispatcher.
 * Blocking calls inside them move to the IO dispatcher, and their results are written back to
 * state. What may be opened depends on the active profile in the store, read fresh on every call
 * through bedtime, tabs and canOpen. Navigation goes through open, openHub, signIn and back, which
 * reset page states in a fixed order; several function fields do nothing until assigned.
 */
package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import java.io.File
import java.time.LocalDate
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(val store: Store) {

    /**
     * Jobs start on the main dispatcher, so state writes happen there. With a SupervisorJob, one
     * failing job doesn't cancel the others.
     */
    val work = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var section by mutableStateOf(Section.Home)
    var watching: Watching? by mutableStateOf(null)
    var fullScreen by mutableStateOf(true)

    // A stack of popups over whatever is showing.
    val popups = mutableStateListOf<Popup>()

    // Focus for the popup on top, and whether something in it is highlighted.
    var popupEntry: FocusRequester? = null
    /**
     * A plain field, not Compose state, so changing it never causes a redraw.
     */
    var popupHasHighlight = false

    // The id of the camera shown in full, or null.
    var cameraFull: String? by mutableStateOf(null)

    var camerasShowing by mutableStateOf(false)

    // The camera shown in the corner while something else is on the full
    // screen. Empty when nothing.
    var corner by mutableStateOf("")

    // The doorbell alert being shown, if any.
    var doorbell: DoorbellAlert? by mutableStateOf(null)

    // The corner camera, as long as cameras may be opened and it still exists.
    val cornerCamera: Camera?
        get() = if (corner.isNotEmpty() && canOpen(Section.Cameras)) {
            // Null when the corner is empty, when the Cameras section may not be opened, or when
            // no camera has that id any more.
            store.cameras.cameras.firstOrNull { it.id == corner }
        } else {
            null
        }

    // A short message for the user, if any.
    var notice: String? by mutableStateOf(null)

    // Ticks once a minute, so bedtime arrives without anyone opening a menu.
    var minute by mutableStateOf(0)

    val live = LiveState()

    /**
     * The client is passed as a lambda, so each use builds it from the current IPTV settings.
     * keepHours is also read from prefs at each call, not once.
     */
    val library = Library { client }.apply {
        keepHours = { store.prefs.iptvCatalogRefreshHours }
    }

    val radio = RadioPage()
    val files = FilesPage()
    val ask = AskPage()
    val learn = LearnPage()
    val stories = StoriesPage()
    val games = GamesPage()
    val movieNight = MovieNight()
    val pad = PadState()
    val casting = Casting()

    val mirroring = PhoneMirror()
    /**
     * Lazy because VoiceControl and Setup are given this model, so they are built on first use
     * rather than during construction.
     */
    val voice: VoiceControl by lazy { VoiceControl(this) }
    /**
     * Defaults to resetApp on this model, but can be replaced.
     */
    var performReset: () -> Unit = { resetApp(this) }
    var startAgain: () -> Unit = {}
    val setup: Setup by lazy { Setup(this) }
    var volumeChanged: () -> Unit = {}
    val update = UpdateStatus()
    val freeTv = FreeTvPageState()
    val checkIn = CheckIn(store.folder, AppUpdater.currentName)

    // Closes the app. Set from outside, once there is a window to close.
    var closeNow: () -> Unit = {}

    // Whether a backup is running right now.
    var backingUp by mutableStateOf(false)
        /**
         * Only code in this module can set it.
         */
        internal set

    // Runs the backup in the background. `send` delivers the backup text.
    fun backUpNow(
        done: (Boolean, String) -> Unit = { _, _ -> },
        send: (String) -> Unit = { encrypted -> OnlineBackup.send(encrypted) },
    ) {
        // A second call while a backup runs is ignored. The flag is set before the job starts, so
        // even a call made at once after this one sees it.
        if (backingUp) return
        backingUp = true
        val started = System.currentTimeMillis()
        val password = Secrets.unlock(store.backup.password)
        // True when a password is stored but unlocking it gave nothing back. The check is made
        // here, but the failure is raised inside the job so that it goes through the same save
        // path as any other failure.
        val lockedButUnreadable = store.backup.password.length > 0 && password.length == 0
        // The start time and "Backing up..." are saved before the job starts, so the status shows
        // at once.
        store.saveBackup(store.backup.copy(lastTry = started, lastMessage = "Backing up..."))
        work.launch {
            var failure: String? = null
            try {
                if (lockedButUnreadable) {
                    throw RestoreException("The backup password can't be read on this PC. Type it again.")
                }
                val text = OnlineBackup.payload(store, password)
                withContext(Dispatchers.IO) { send(text) }
            } catch (e: RestoreException) {
                failure = e.message
            } catch (e: Exception) {
                // Any failure other than RestoreException gets this general message instead of its
                // own text.
                failure = "The backup didn't work."
            }
            // The backup record is read again after the send, not reused from before, so changes
            // saved while the job ran are kept.
            val now = store.backup
            // On success, lastTime is stamped and the message says whether the backup was
            // scrambled, which depends only on whether the unlocked password is empty. On failure,
            // only the message changes and lastTime keeps its old value.
            store.saveBackup(
                if (failure == null) now.copy(
                    lastTime = System.currentTimeMillis(),
                    lastMessage = "Backed up" + if (password.isEmpty()) ", without passwords." else ", scrambled with your password.",
                ) else now.copy(lastMessage = failure)
            )
            backingUp = false
            // Receives the outcome and the message just saved.
            done(failure == null, store.backup.lastMessage)
        }
    }

    // The sleep timer and the screen saver.
    val sleep = SleepTimer()
    var saver by mutableStateOf(false)

    // True while the screen saver or the sleep timer covers the screen.
    val covered: Boolean
        get() = saver || sleep.asleep

    /**
     * Clears both covers and resets lastInput, so idle time counts from now.
     */
    fun wake() {
        saver = false
        sleep.wake()
        lastInput = System.currentTimeMillis()
    }

    var handover: GameHandover? = null

    // Puts this program out of the way so something else can be on screen.
    var stepAside: () -> Unit = {}

    // Brings this program back.
    var comeBack: () -> Unit = {}

    var viewedAt by mutableStateOf(0L)

    // Whether something opened outside is on screen instead of this program.
    var aside = false

    // The windows other programs have on screen, and the one in front.
    var windowsOnScreen: () -> List<SeenWindow> = { OtherWindows.seen() }
    /**
     * Held as functions so that the window lookups can be swapped.
     */
    var windowInFront: () -> Long? = { OtherWindows.frontWindow() }

    // The run waiting for the outside window to close. Replaced, never stacked.
    private var returning: Job? = null

    // Opens something outside this program, steps aside, and comes back when it
    // closes. Returns false if it didn't open.
    fun openOutside(open: () -> Boolean): Boolean {
        // Taken before opening, so what was already on screen is known.
        OtherWindows.letOthersComeForward()
        // Taken before open() runs, so the watch can tell a new window from those already showing.
        val before = windowsOnScreen()
        // When opening fails, nothing changes: aside stays as it was and no watch starts.
        if (!open()) return false
        aside = true
        // The watch starts before stepAside runs. stepAside itself runs 600 ms later, on the main
        // dispatcher.
        comeBackWhenClosed(before)
        work.launch {
            delay(600)
            stepAside()
        }
        return true
    }

    private fun comeBackWhenClosed(before: List<SeenWindow>) {
        // Only one watch runs at a time; a new outside window replaces the previous watch.
        returning?.cancel()
        val watch = ReturnWatch(before, ProcessHandle.current().pid(), System.currentTimeMillis())
        returning = work.launch {
            // Looks once a second while this program is aside.
            while (aside) {
                delay(1000)
                when (watch.look(System.currentTimeMillis(), windowsOnScreen(), windowInFront())) {
                    ReturnWatch.Outcome.Watching -> {}
                    ReturnWatch.Outcome.Closed -> {
                        if (aside) {
                            aside = false
                            comeBack()
                        }
                        return@launch
                    }
                    // Giving up leaves aside true and does not bring the program back.
                    ReturnWatch.Outcome.GivenUp -> return@launch
                }
            }
        }
    }

    var web: WebRemote? = null
    var remote: RemoteAccess? = null
    val pinGuard = PinGuard()

    // Where typed keys go while a PIN prompt is open.
    var pinKeys: ((Char) -> Unit)? = null

    // The last moment anyone did something. Volatile, as it is read from other threads.
    @Volatile
    var lastInput: Long = System.currentTimeMillis()

    // Minimises the window; set once there is one.
    var minimise: () -> Unit = {}
    var quit: () -> Unit = {}
    var stopRadio: () -> Unit = {}

    var volume by mutableStateOf(store.volume)

    // The volume as played: capped by the active profile and faded by the sleep timer.
    val allowedVolume: Int
        get() = (minOf(volume, store.active?.maxVolume ?: 100) * sleep.fade).toInt()

    // Shows the camera in the corner, or clears the corner if there is no such camera.
    fun showInCorner(id: String) {
        // An unknown id empties the corner rather than keeping the old camera.
        corner = if (store.cameras.cameras.any { it.id == id }) id else ""
    }

    // Shows a doorbell alert and adds it to the notifications.
    fun ringDoorbell(alert: DoorbellAlert = DoorbellAlert("Doorbell (test)", "This is a test. Nobody is at the door.")) {
        doorbell = alert
        // The alert is recorded in Notifications as well as shown.
        Notifications.add("🔔 " + alert.title, true)
    }

    /**
     * A new XtreamClient is built on every read from the current IPTV settings, so changes to
     * those settings take effect at once.
     */
    val client: XtreamClient
        get() = XtreamClient(store.iptv)

    fun checkForUpdate(
        quietly: Boolean,
        look: () -> UpdateInfo? = { AppUpdater.check() },
    ) {
        // Skipped while a check or install is already running.
        if (update.busy) return
        update.busy = true
        if (!quietly) update.message = "Looking for an update..."
        work.launch {
            try {
                val found = withContext(Dispatchers.IO) { look() }
                // Only counts as new when the found version's code differs from the one already
                // known. A quiet check that finds the same code again adds no notice.
                val newlyAvailable = found != null && update.available?.code != found.code
                update.available = found
                update.checkedAt = System.currentTimeMillis()
                update.message = if (found == null) {
                    "You are up to date (" + AppUpdater.currentName + ")."
                } else {
                    "Version " + found.name + " is available."
                }
                if (quietly && newlyAvailable) {
                    notice = "⬆ A Controly TV update is ready. Install it in Settings, Updates & backup."
                }
            } catch (e: UpdateException) {
                // A quiet check hides its error and leaves the previous message. busy is cleared
                // below either way.
                if (!quietly) update.message = e.message ?: ""
            }
            update.busy = false
        }
    }

    fun installUpdate() {
        // Does nothing unless a check has found a version.
        val info = update.available ?: return
        if (update.busy) return
        // Null when the program isn't running from an installed app folder, and then the update is
        // refused.
        val app = AppUpdater.appFolder()
        if (app == null) {
            update.message = "This copy can't update itself: it isn't running as the installed app."
            return
        }
        // An update is refused while a recording runs, or while KeepAwake says the store needs the
        // PC kept on.
        if (Recorder.running.isNotEmpty() || KeepAwake.needed(store)) {
            update.message = "Something is recording, or is about to. Update afterwards."
            return
        }
        update.busy = true
        update.message = "Downloading the update..."
        work.launch {
            try {
                val staged = withContext(Dispatchers.IO) {
                    var shown = -1
                    AppUpdater.download(info) { percent ->
                        // The message changes once per five percent.
                        if (percent / 5 != shown / 5) {
                            shown = percent
                            // Posted to the Swing event thread, because this callback runs on an
                            // IO thread.
                            SwingUtilities.invokeLater {
                                update.message = "Downloading the update... " + percent + "%"
                            }
                        }
                    }
                }
                // Installing starts only after the download has finished and been staged.
                withContext(Dispatchers.IO) { AppUpdater.install(staged, app) }
                update.message = "Closing to install. Controly TV will open again by itself."
                // The pause lets the closing message show before the window closes. busy stays
                // true, so nothing else starts meanwhile.
                delay(1500)
                closeNow()
            } catch (e: UpdateException) {
                update.message = e.message ?: ""
                update.busy = false
            } catch (e: Exception) {
                update.message = "The update didn't work."
                update.busy = false
            }
        }
    }

    // Sets the volume within the active profile's limit and stores it.
    fun changeVolume(to: Int) {
        // The volume is clamped between 0 and the profile's limit, or 100 with no active profile.
        // For example, with a limit of 60, a request for 150 becomes 60 and -5 becomes 0.
        val newLevel = to.coerceIn(0, store.active?.maxVolume ?: 100)
        volume = newLevel
        store.volume = newLevel
    }

    val bedtime: Boolean
        get() {
            // Read so that bedtime is worked out again as the minute changes.
            minute
            // With nobody signed in it is never bedtime, and admins and owners are never held to
            // it.
            val p = store.active ?: return false
            val s = store.prefs
            return !p.admin && !p.owner && isBedtime(s.bedtimeEnabled, s.bedtimeStartMinutes, s.bedtimeEndMinutes)
        }

    val tabs: Set<String>
        get() = visibleTabs(store.active, bedtime)

    /**
     * Home can always be opened; any other section must be among the visible tabs.
     */
    fun canOpen(target: Section): Boolean = target == Section.Home || tabs.contains(target.name)

    val canManage: Boolean
        get() = store.active.let { it == null || it.owner || it.admin && it.tabs.contains("Settings") }

    /** The lights may be worked by whoever is signed in, unless their profile turns the lights button off. */
    val canUseLights: Boolean
        get() = store.active.let { it == null || it.canLights }

    /** Recordings are for adults. */
    val canRecord: Boolean
        get() = store.active.let { it == null || it.admin || it.owner }

    /** Whose rules apply when another profile is opened: the one signed in now. */
    val rules: Profile?
        get() = store.active

    /** Makes the TV reachable from the house, as its settings say: the web remote and the outside remote. */
    fun advertise() {
        if (store.prefs.webRemote && store.hasPin) web?.start()
        if (store.remote.enabled) remote?.apply(work)
    }

    /** The work done once at the start: notes whether VLC is there, signs in to network folders, checks for an update and checks in. */
    suspend fun loadStartup() {
        ExtraPrograms.vlcAtStart = Vlc.found
        withContext(Dispatchers.IO) {
            NetworkSignIn.connectAll(store.folders)
            checkIn.maybeSend()
        }
        checkForUpdate(true)
    }

    val isOwner: Boolean
        get() = store.active.let { it == null || it.owner }

    val canSearch: Boolean
        get() = store.active.let { it == null || it.owner || it.canSearch }

    /**
     * An admin or no active profile gets 99; anyone else gets their own maxAge.
     */
    val maxAge: Int
        get() = store.active.let { if (it != null && !it.admin) it.maxAge else 99 }

    /**
     * The store's hidden items for this kind joined with the profile's own hidden items.
     */
    fun hiddenFor(kind: IptvKind): Set<String> =
        (store.hidden[kind] ?: emptySet()) + (store.active?.hiddenFor(kind) ?: emptyList())

    fun show(content: @Composable () -> Unit) {
        popups.add(Popup(content))
    }

    fun closePopup() {
        // Removes only the top popup. Nothing happens when none are open.
        popups.removeLastOrNull()
    }

    fun open(target: Section) {
        if (!canOpen(target)) return
        // When a PIN is set, Settings opens only from the prompt's success callback. The prompt
        // accepts the store's PIN or the profile's own PIN.
        if (target == Section.Settings && store.hasPin) {
            askPin(
                this,
                "Settings",
                { pin -> store.checkPin(pin) || store.active?.pinHash?.let { profilePinMatches(it, pin) } == true },
            ) {
                section = target
            }
        } else {
            // Opening the section already showing starts it from its top.
            if (section == target) {
                if (target == Section.LiveTv) live.clear()
                if (target == Section.Radio) radio.choice = null
                if (target == Section.Files) files.trail = emptyList()
                if (target == Section.Learn) learn.clear()
                if (target == Section.Stories) stories.clear()
                if (target == Section.Games) games.clear()
            }
            section = target
        }
    }

    fun openHub(choice: HubChoice) {
        // Leaves the section unchanged when Live TV is not allowed. Otherwise the previous Live TV
        // browsing is cleared before the new choice is set.
        if (!canOpen(Section.LiveTv)) return
        live.clear()
        live.choice = choice
        section = Section.LiveTv
    }

    var welcome: WelcomeRequest? by mutableStateOf(null)

    // Greets the profile, with a birthday greeting at most once on the day.
    fun greet(profile: Profile) {
        val today = LocalDate.now()
        // The day is stored as a date string per profile, so the birthday greeting shows once that
        // day and later greetings are plain.
        val birthday = isBirthdayOn(profile, today) && store.birthdayShownOn(profile.id) != today.toString()
        if (birthday) {
            store.markBirthdayShown(profile.id, today.toString())
        }
        welcome = WelcomeRequest(profile, birthday)
    }

    fun signIn(profile: Profile?) {
        if (profile == null) {
            // Mirroring is stopped only when signing out, not when switching between profiles.
            mirroring.stop("Nobody is signed in on the PC any more.")
        }
        // Everything left from the previous profile is closed or cleared before the new profile
        // becomes active.
        watching = null
        popups.clear()
        welcome = null
        corner = ""
        pinKeys = null
        stopRadio()
        live.clear()
        radio.choice = null
        files.trail = emptyList()
        ask.clear()
        learn.clear()
        stories.clear()
        games.clear()
        section = Section.Home
        store.activeId = profile?.id
        Skin.profileSkin = profile?.skin ?: ""
        lastInput = System.currentTimeMillis()
        if (profile != null) {
            // Lowers the volume to the new profile's limit, never raises it.
            changeVolume(volume.coerceAtMost(profile.maxVolume))
        }
    }

    fun watchChannel(list: List<IptvChannel>, channel: IptvChannel) {
        if (!canOpen(Section.LiveTv)) return
        // An id that isn't in the list falls back to the first channel.
        watching = Watching.Channel(list, list.indexOfFirst { it.id == channel.id }.coerceAtLeast(0))
    }

    fun filmVideo(id: String, name: String, extension: String, poster: String): Watching.Video =
        Watching.Video(name, client.movieUrl(IptvItem(id, name, extension)), "movie:" + id, poster = poster)

    // Episodes in order, with season 0 (the extras) last; each one leads to the next.
    fun episodeVideo(series: IptvItem, episodes: List<IptvEpisode>, episode: IptvEpisode): Watching.Video {
        // false sorts before true, so season 0 goes last. For example, seasons 0, 2 and 1 come out
        // as 1, 2 and 0, with episodes by number within each season.
        val ordered = episodes.sortedWith(compareBy({ it.season == 0 }, { it.season }, { it.number }))
        val api = client
        fun make(e: IptvEpisode): Watching.Video = Watching.Video(
            series.name + "  S" + e.season + " E" + e.number,
            api.episodeUrl(e),
            "ep:" + e.id,
            "series:" + series.id,
            series.poster,
            {
                // The next episode is found only when asked for. It is null after the last episode
                // or when this episode isn't in the list.
                ordered.indexOfFirst { it.id == e.id }
                    .takeIf { it >= 0 }
                    ?.let { ordered.getOrNull(it + 1) }
                    ?.let(::make)
            },
        )
        return make(episode)
    }

    // Plays the files from `first` on, one after the other.
    fun watchFiles(list: List<File>, first: File, audio: Boolean) {
        fun make(index: Int): Watching.Video = Watching.Video(
            list[index].nameWithoutExtension,
            list[index].absolutePath,
            "file:" + list[index].absolutePath,
            next = { if (index + 1 < list.size) make(index + 1) else null },
            audio = audio,
        )
        // A file that isn't in the list starts from the first one; next gives null after the last
        // file.
        watching = make(list.indexOf(first).coerceAtLeast(0))
    }

    // Goes one step back from whatever is showing.
    fun back() {
        // Each call undoes one layer, checked in this order: mirroring, popups, setup, a cast
        // picture, then cast video. Steps inside sections happen only when there are no profiles
        // or one is signed in.
        if (mirroring.session != null) {
            mirroring.stop()
        } else if (popups.isNotEmpty()) {
            closePopup()
        } else if (setup.open) {
            setup.back()
        } else if (casting.picture != null) {
            casting.picture = null
        } else if (watching?.isCast() == true) {
            watching = null
        } else if (store.profiles.isEmpty() || store.active != null) {
            if (watching != null) {
                watching = null
            } else if (section == Section.LiveTv && live.movie != null) {
                live.movie = null
            } else if (section == Section.LiveTv && live.series != null) {
                live.series = null
                live.season = null
            } else if (section == Section.LiveTv && live.choice != null) {
                live.clear()
            } else if (section == Section.Radio && radio.choice != null) {
                radio.choice = null
            } else if (section == Section.Files && files.trail.isNotEmpty()) {
                files.trail = files.trail.dropLast(1)
            } else if (section == Section.Cameras && cameraFull != null) {
                cameraFull = null
            } else if (!(section == Section.Learn && learn.back()) &&
                !(section == Section.Stories && stories.back()) &&
                !(section == Section.Games && games.back())
            ) {
                section = Section.Home
            }
        }
    }

}
