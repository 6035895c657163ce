package controly

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject

class WebRemote(private val model: AppModel, private val emu: EmuProxy) {

    private val side = PcSide(model, emu)

    /** Lockout after wrong sign-ins from outside the home. */
    private val outsideGuard = WebPinGuard()

    /** A signed-in browser: when it last did something (12 hours of quiet
     *  ends the visit), the PIN it was signed in with (changing the PIN
     *  ends every visit), and whether it came in from outside. */
    private class Session(var last: Long, val pinMark: String, val outside: Boolean)

    /** Live visits, by their cookie. */
    private val sessions = ConcurrentHashMap<String, Session>()

    /** One pointer command at a time across every visit. */
    private val pointerLock = Any()

    // ---- Sign-in, arriving from outside the house ---------------------------

    /** Signing in from the internet. The two-step phone code is required,
     *  wrong tries lock out, and the outcome of each checked try lands in
     *  the PC's list of sign-ins. */
    @Synchronized private fun loginOutside(x: HttpExchange, body: JSONObject) {
        val ip = x.remoteAddress.address.hostAddress
        val remote = ui { model.store.remote }
        // Without a PIN and two-step sign-in set up, nobody gets in from outside.
        if (!ui { model.store.hasPin } || !remote.twoStepSetUp) {
            throw WebError(403, "Set up two-step sign-in at the PC first.")
        }
        // A lockout refuses even a correct PIN and code, before either is looked at.
        outsideGuard.locked()?.let { throw WebError(429, it) }

        // Both inputs are cut to fixed lengths before any check.
        val pin = body.optString("pin").take(20)
        val code = body.optString("code").take(12)
        // Match the PIN first, so a bad PIN tells you only that, and a good
        // PIN finds out separately that the code is wrong.
        val pinOk = ui { model.store.checkPin(pin) }
        if (pinOk && code.isBlank()) {
            // A good PIN with no code: ask for the code.
            send(x, 200, JSONObject().put("step", "code"))
            return
        }
        var used: Long? = null
        // Only a wrong or missing match counts against the guard. A good PIN with a blank code has
        // already returned, so asking for the code costs no try.
        val left = outsideGuard.verify {
            // With a bad PIN the code is never checked.
            used = if (pinOk) Totp.matching(remote.totpSecret, code, remote.totpLast) else null
            used != null
        }
        if (left != null) {
            ui {
                // Name which wrong answer it was.
                val why = when {
                    // A lockout is recognised only by "Locked" in the guard's message.
                    left.contains("Locked") -> "locked out"
                    pinOk -> "wrong two-step code"
                    else -> "wrong PIN"
                }
                SignIns.record(model.store, ip, allowed = false, note = why)
                if (left.contains("Locked")) {
                    model.notice = "Web remote: locked after wrong tries from outside your home ($ip)"
                }
            }
            // With a good PIN, any " Wrong PIN." wording from the guard is dropped, so the message
            // blames only the code.
            val reason = if (pinOk) "That code isn't right. Codes change every 30 seconds. $left".replace(" Wrong PIN.", "")
            else left
            throw WebError(401, reason)
        }
        // used is captured by the lambda, so it is copied to a local before use. A null return
        // from verify means a match was set.
        val step = used
        ui {
            // The matched step is stored as totpLast, which the next check passes to
            // Totp.matching. This copies the store's current remote rather than the one read on
            // entry.
            model.store.saveRemote(model.store.remote.copy(totpLast = step!!))
            SignIns.record(model.store, ip, allowed = true, note = "signed in")
            model.notice = "Web remote sign-in from outside your home: $ip"
        }
        return openSession(x, outside = true)
    }

    // ---- Pointer -------------------------------------------------------------

    /** One mouse command from the web remote's pad. */
    fun pointer(body: JSONObject): JSONObject {
        // A missing dx or dy reads as 0.
        val ask = PointerAsk.read(body.optString("do"), body.optInt("dx"), body.optInt("dy"),
            body.optString("text"))
            ?: throw WebError(400, "No such button.")
        // Someone must be watching and allowed to use Web; the command
        // counts as activity and wakes a covered screen.
        ui {
            // With no profiles at all, nobody needs to be chosen.
            if (model.store.profiles.isNotEmpty() && model.store.active == null)
                throw WebError(409, "Choose who's watching first.")
            if (!model.canOpen(Section.Web)) throw WebError(403, "The person signed in on the PC can't use Web.")
            model.lastInput = System.currentTimeMillis()
            if (model.covered) model.wake()
        }
        // There is one real hardware cursor, and two visits at once would
        // pull it in opposite directions.
        synchronized(pointerLock) { side.controls.pointer(ask) }?.let { throw WebError(409, it) }
        // Closing also brings the app back from aside.
        if (ask.action == "close") ui { model.aside = false; model.comeBack() }
        return getOk()
    }

    // ---- Request checks -----------------------------------------------------

    /** Whether this request removes or stops a recording. */
    private fun deletesRecording(path: String, body: JSONObject): Boolean = when (path) {
        "/api/recordings/cancel", "/api/recordings/delete",
        "/api/recordings/stop", "/api/recordings/remove" -> true
        // Recording a single programme that is already scheduled or
        // running counts as taking it away.
        "/api/record" -> !body.optBoolean("series") && ui {
            val channel = body.optString("channel")
            val start = body.optLong("start")
            Schedule.find(model.store, channel, start) != null ||
                Recorder.runningFor("Programme:$channel:$start") != null
        }
        else -> false
    }

    /** Requests that only a visit from inside the home may make. */
    private fun homeOnly(path: String, body: JSONObject): Boolean =
        path in listOf(
            "/api/pc/windows", "/api/pc/system", "/api/pc/folders", "/api/pc/discover",
            "/api/cameras", "/api/pc/general", "/api/pc/profiles", "/api/pc/programs",
            "/api/pc/licence", "/api/pc/recordfolder", "/api/pc/apps", "/api/pc/remote",
            "/api/pc/network", "/api/pc/crashes", "/api/pc/sharing", "/api/pc/ring",
            "/api/plex", "/api/plex/link", "/api/plex/test", "/api/plex/disconnect",
            "/api/pc/playback", "/api/reset", "/api/key", "/api/open",
            "/api/pointer", "/api/signin",
        ) ||
            path.startsWith("/api/settings/") ||
            path == "/api/ha" && body.optString("do") != "set"

    // ---- Authentication -----------------------------------------------------

    private fun token(x: HttpExchange): String? =
        x.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("controly=") }
            ?.substringAfter('=')

    /** Is this a signed-in browser still inside its window? Every check
     *  renews it. A visit signed in from one side (inside or outside the
     *  home) does not count on the other. */
    private fun signedIn(x: HttpExchange, outside: Boolean): Boolean {
        val key = token(x) ?: return false
        val session = sessions[key] ?: return false
        // A mismatch refuses the request but leaves the visit in place for its own side.
        if (session.outside != outside) return false
        val now = System.currentTimeMillis()
        // A 12 hour limit, and dead the moment the PIN changes.
        if (now - session.last > 43_200_000L || session.pinMark != pinMark()) {
            sessions.remove(key)
            return false
        }
        session.last = now
        return true
    }

    // ---- Talking to the UI ---------------------------------------------------

    /** Run something on the Swing thread and wait for the answer.
     *  Handlers stay linear: read, change, reply. */
    internal fun <T> ui(block: () -> T): T {
        // invokeAndWait cannot be called from the Swing thread itself, so a block already there
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // A WebError thrown inside the block is caught here and rethrown on the calling thread by
        // getOrThrow, so handlers see their own error rather than one wrapped by invokeAndWait.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    // ---- Handlers ------------------------------------------------------------

    private fun getOk() = JSONObject().put("ok", true)
    private fun said(message: String) = JSONObject().put("ok", true).put("message", message)
    private fun <T> array(items: List<T>, row: (T) -> JSONObject): JSONArray =
        JSONArray(items.map(row))

    /** Someone must be chosen as watching, and allowed to open this tab. */
    internal fun needSomeone(tab: Section) {
        // This reads the model directly, without the hop to the Swing thread that pointer makes.
        if (model.store.profiles.isNotEmpty() && model.store.active == null)
            throw WebError(409, "Choose who's watching first.")
        if (!model.canOpen(tab)) throw WebError(403, "The person signed in on the PC can't use ${tab.title}.")
    }

    private fun profile(id: String): Profile = model.store.profiles.find { it.id == id }
        ?: throw WebError(404, "No such profile.")

    private fun favouriteJson(f: Favourite) = JSONObject()
        .put("kind", f.kind.name).put("id", f.id).put("name", f.name).put("extension", f.extension)

    /** Play a channel or film, or open a series' page, on the PC. */
    private fun play(kind: IptvKind, id: String, name: String, extension: String) {
        needSomeone(Section.LiveTv)
        model.wake()
        model.popups.clear()
        when (kind) {
            // A channel plays as a one-item list holding itself.
            IptvKind.Live -> model.watchChannel(listOf(IptvChannel(id, 0, name)), IptvChannel(id, 0, name))
            IptvKind.Movies -> {
                model.section = Section.LiveTv
                // Only letters and digits are kept, at most 5, falling back to mp4. For example
                // ".m-k-v" gives "mkv" and "" gives "mp4".
                model.watching = model.filmVideo(id, name, extension.filter { c -> c.isLetterOrDigit() }
                    .take(5).ifEmpty { "mp4" }, "")
            }
            IptvKind.Series -> {
                model.watching = null
                model.live.clear()
                model.live.choice = HubChoice.Series
                // The series' page rather than playing it.
                model.live.series = IptvItem(id, name, extension, "")
                model.section = Section.LiveTv
            }
        }
    }

    /** Accepts only an id of letters, digits, '_' and '-', up to 40 long. */
    private fun idOf(s: String): String =
        if (s.matches(Regex("[A-Za-z0-9_-]{1,40}"))) s
        else throw WebError(400, "That isn't one of your channels or films.")
}
