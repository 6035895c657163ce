/*
 * Serves the phone side of the web remote: pairing and connecting a phone before there is a
 * session, then answering each phone API call by reading or changing the shared AppModel. Nearly
 * every read or write of the model goes through ui, and ui also wraps the calls to asked, key and
 * open. In contrast, signIn, light and picture switch to ui only for the steps that touch the
 * model. Any rule that fails calls refuse, which throws a WebError carrying an HTTP status and
 * stops the handler. Session tokens are issued by the connect branch and checked by signedIn.
 */
package controly

import com.sun.net.httpserver.HttpExchange
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's side of the web remote: pairing and connecting a phone, and what a
 * connected phone can do on the PC.
 */
class WebPhone(
    private val web: WebRemote,
    private val model: AppModel,
    private val side: PcSide,
    private val player: () -> Player?,
) {
    /**
     * Tokens issued when a paired phone connects; signedIn checks the cookie against these
     * together with the current phone book.
     */
    private val sessions = PhoneSessions()

    /**
     * Runs the block through web.ui and returns its result; the model and store are only read or
     * written inside it, or inside a method already called from it.
     */
    private fun <T> ui(block: () -> T): T = web.ui(block)

    private fun ok(): JSONObject = JSONObject().put("ok", true)

    /**
     * Declared as Nothing, so it can sit on the right of ?: or end a when branch; the default
     * status 400 is used for plainly bad input.
     */
    private fun refuse(message: String, status: Int = 400): Nothing = throw WebError(status, message)

    /**
     * COMPUTERNAME is set by Windows; when it is missing the phone is shown the name "PC".
     */
    private fun pcName() = System.getenv("COMPUTERNAME") ?: "PC"

    /** Whether the request carries a phone session cookie that is still good. */
    fun signedIn(exchange: HttpExchange): Boolean {
        // All Cookie headers are joined with ";" so the phone cookie is found whichever header
        // holds it; with no header an empty string is parsed.
        val token = PhoneSessions.fromCookies(exchange.requestHeaders["Cookie"]?.joinToString(";").orEmpty())
        return ui { sessions.good(token, model.store.phoneBook) }
    }

    /**
     * Pairing (with a code shown on the PC or the main PIN) and connecting a paired
     * phone, answered before there is a session. False when the request is neither.
     */
    fun beforeSignIn(
        exchange: HttpExchange,
        path: String,
        post: Boolean,
        body: JSONObject,
        guard: WebPinGuard,
    ): Boolean {
        // Connecting trades the long-lived key from pairing for a session cookie; an unknown key
        // gives 401 so the phone knows it must pair again.
        if (post && path == "/api/phone/connect") {
            val phone = ui { model.store.phoneBook.find(body.optString("key")) }
                ?: refuse("This phone isn't paired any more.", 401)
            // The session cookie is only sent back to the phone API.
            exchange.responseHeaders.add(
                "Set-Cookie", "phone=${sessions.start(phone.id)}; HttpOnly; SameSite=Strict; Path=/api/phone/",
            )
            // The kind and name let the phone label which PC it is talking to.
            web.answer(exchange, ok().put("kind", "pc").put("name", pcName()))
            return true
        }
        // Any other request returns false so the caller can go on to ask for a session.
        if (!post || path != "/api/phone/pair") return false
        // Pairing is refused with 403 until a main PIN exists, even when a code is offered.
        if (!ui { model.store.hasPin }) refuse("Set a main PIN on the PC first.", 403)
        val code = body.optString("code")
        // A non-empty code is checked alone and any PIN sent with it is ignored; web.pairCode.use
        // returning false gives 401.
        if (code.isNotEmpty()) {
            if (!web.pairCode.use(code)) refuse("That code has run out. Show a new one on the PC.", 401)
        } else {
            // The PIN is cut to PIN_MAX characters first; guard.verify gives back an error
            // message, or null when the check passed.
            val pin = body.optString("pin").take(PIN_MAX)
            val error = guard.verify { ui { model.store.checkPin(pin) } }
            if (error != null) refuse(error, 401)
        }
        // The phone book hands back the new key, which the phone keeps for later connect calls;
        // the notice shows the cleaned name, not the raw one.
        val added = ui {
            model.store.phoneBook.add(body.optString("name")).also {
                model.notice = "Phone paired: ${PhoneBook.cleanName(body.optString("name"))}"
            }
        }
        web.answer(exchange, ok().put("key", added).put("kind", "pc").put("name", pcName()))
        return true
    }

    /** Answers the phone API once the caller is known to be a phone or the owner. */
    fun route(path: String, post: Boolean, body: JSONObject, asPhone: Boolean, asOwner: Boolean): JSONObject {
        // list and remove need the owner; every other path needs a phone session. A known path
        // asked with the wrong method falls to the 404 branch, except recordings, which takes both
        // GET and POST.
        if (path != "/api/phone/list" && path != "/api/phone/remove") {
            if (!asPhone) refuse("Connect the phone again.", 401)
            return when {
                path == "/api/phone/shortcuts" && !post -> ui { shortcuts() }
                path == "/api/phone/screen" && !post -> picture()
                path == "/api/phone/key" && post -> ui { key(body.optString("key")) }
                path == "/api/phone/text" && post -> ui {
                    // Text is capped at 200 characters, and lastInput is set as it is for key
                    // presses.
                    model.lastInput = System.currentTimeMillis()
                    web.type(body.optString("text").take(200))
                    ok()
                }
                path == "/api/phone/pointer" && post -> web.pointer(body)
                path == "/api/phone/recordings" -> {
                    if (post) {
                        // Only a delete, that is a POST, needs a PIN; a GET lists recordings
                        // without one.
                        val pin = body.optString("pin").take(PIN_MAX)
                        if (pin.isEmpty()) {
                            refuse("Enter an adult's PIN to delete. Update Controly Remote if it doesn't ask.", 403)
                        }
                        // A grown-up (not the owner) with a PIN of their own may use it instead of the main PIN.
                        val own = ui { model.store.active?.takeIf { it.admin && !it.owner }?.pinHash ?: "" }
                        // Read as (own PIN matches) || (main PIN matches); checkGuess returns an
                        // error message, or null on success.
                        val error = web.checkGuess {
                            own.isNotEmpty() && profilePinMatches(own, pin) || model.store.checkPin(pin)
                        }
                        if (error != null) refuse(error, 403)
                    }
                    // The folder path is read on the UI thread, but listing the files happens
                    // outside it; the permission check below runs after the listing.
                    val files = savedRecordings(ui { model.store.prefs.recordFolder })
                    ui {
                        // Read as (profiles exist and nobody is signed in) || the person may not
                        // record; either case gives 403 for both listing and deleting.
                        if (model.store.profiles.isNotEmpty() && model.store.active == null || !model.canRecord) {
                            refuse("Recordings are for adults.", 403)
                        }
                        if (!post) {
                            recordingsJson(model.store, files)
                        } else {
                            val problem = removeRecording(
                                model.store, files, body.optString("id"), body.optBoolean("whole"),
                            )
                            // removeRecording returns a message describing the problem, which
                            // becomes a 409; null means the recording was removed.
                            if (problem != null) refuse(problem, 409)
                            ok()
                        }
                    }
                }
                path == "/api/phone/open" && post -> ui { open(body.optString("type"), body.optString("id")) }
                path == "/api/phone/light" && post -> light(body)
                path == "/api/phone/do" && post -> ui { asked(body) }
                path == "/api/phone/user" && post -> signIn(body)
                else -> refuse("There's nothing here.", 404)
            }
        }
        // Only list and remove reach this point, and both need the owner.
        if (!asOwner) refuse("Enter the main PIN.", 401)
        return ui {
            // The removal happens before the list is built, so the answer already leaves out the
            // removed phone.
            if (path == "/api/phone/remove" && post) model.store.phoneBook.remove(body.optString("id"))
            JSONObject().put(
                "phones",
                JSONArray(
                    model.store.phones.sortedByDescending { it.lastUsed }.map {
                        JSONObject().put("id", it.id).put("name", it.name)
                            .put("used", ukFormat("d MMM HH:mm", Date(it.lastUsed)))
                    },
                ),
            )
        }
    }

    /** GET /api/phone/screen — what Controly TV is showing, as a small picture. */
    private fun picture(): JSONObject {
        // When live view is off the answer is still a success, with an empty image and the reason
        // in "why".
        if (!ui { model.store.liveView }) {
            return JSONObject().put("image", "").put(
                "why", "Seeing the screen is switched off on the PC (Settings, Mobile App).",
            )
        }
        // The window to shoot is looked up on the UI thread.
        val bounds = ui {
            // Only a showing, focused Frame whose title starts with "Controly" counts; if another
            // window is in front, bounds is null and no capture is taken.
            Window.getWindows()
                .filterIsInstance<Frame>()
                .firstOrNull { it.isShowing && it.isFocused && it.title.startsWith("Controly") }
                ?.let { Rectangle(it.locationOnScreen, it.size) }
        }
        val image = bounds?.let {
            // Any failure while capturing or encoding gives null instead of an error answer.
            runCatching { smallJpeg(Robot().createScreenCapture(it)) }.getOrNull()
        }
        // Remember when the phone last saw the screen.
        if (image != null) ui { model.viewedAt = System.currentTimeMillis() }
        // The phone gets an empty image and a reason whenever no picture could be made.
        return JSONObject().put("image", image ?: "").put(
            "why",
            if (image != null) "" else "No picture. Controly TV isn't the window in front on the PC.",
        )
    }

    /** POST /api/phone/do — an action asked for from the phone. */
    fun asked(body: JSONObject): JSONObject {
        // PhoneAsks.read gives null for an action it does not recognise, and that becomes a 404.
        val ask = PhoneAsks.read(
            body.optString("action"), body.optString("value"), body.optString("kind"),
        ) ?: refuse("This PC can't do that.", 404)
        // These side effects happen before the lock check below, so even a refused request wakes
        // the PC and stops mirroring.
        model.lastInput = System.currentTimeMillis()
        model.wake()
        model.mirroring.stop("Something else was opened on the PC.")
        if (model.store.profiles.isNotEmpty() && model.store.active == null) {
            refuse(
                if (ask.action == "logout") "Nobody is signed in on the PC."
                else "Choose who's watching on the PC first.",
                409,
            )
        }
        when (ask.action) {
            "page" -> {
                checkLiveTv()
                clearOverlays()
                // Any page value other than movies or series opens Live.
                model.openHub(
                    when (ask.value) {
                        "movies" -> HubChoice.Movies
                        "series" -> HubChoice.Series
                        else -> HubChoice.Live
                    },
                )
            }
            "channel" -> {
                checkLiveTv()
                playNamed(ask.value)
            }
            "search" -> {
                if (!model.canSearch) refuse("Search is switched off for this person.", 403)
                checkLiveTv()
                clearOverlays()
                model.openHub(HubChoice.Search)
                // The search text is set after the hub is opened on Search.
                model.live.search = ask.value
            }
            "settings" -> {
                if (!model.canOpen(Section.Settings)) refuse("Settings is switched off for this person.", 403)
                clearOverlays()
                model.open(Section.Settings)
            }
            "logout" -> {
                // Signing out is refused when the PC has no profiles; otherwise signIn(null)
                // leaves nobody signed in.
                if (model.store.profiles.isEmpty()) refuse("The PC has no profiles to sign out of.", 409)
                model.signIn(null)
            }
            else -> refuse("This PC can't do that.", 404)
        }
        return ok()
    }

    /**
     * Live favourites are tried first. For example, "bbc one" is matched by name against the
     * favourites and, when found, plays at once with no network call.
     */
    private fun playNamed(spoken: String) {
        val saved = model.store.favourites
            .filter { it.kind == IptvKind.Live }
            .map { IptvChannel(it.id, 0, it.name) }
        // pickByName gives an index into the list it was given, or null when no name matches.
        PhoneAsks.pickByName(spoken, saved.map { it.name })?.let { return playChannel(saved, it) }
        // Not a favourite — search the TV service instead.
        val asker = model.store.activeId
        model.work.launch {
            // This work runs on model.work, so the request returns ok before the search has
            // finished.
            model.library.forLogin(model.store.iptv)
            val hits = runCatching {
                // Only the first word is searched, so "bbc one" searches "bbc", and the full
                // phrase then picks among the live hits; a failed search counts as no hits.
                model.library.search(spoken.substringBefore(' '), model::hiddenFor)
            }.getOrDefault(emptyList())
            val channels = hits.filter { it.kind == IptvKind.Live }
                .map { IptvChannel(it.id, 0, it.name) }
            val found = PhoneAsks.pickByName(spoken, channels.map { it.name })
            // The result is dropped if the signed-in profile changed while the search ran.
            if (model.store.activeId != asker) return@launch   // someone else signed in meanwhile
            if (found == null) model.notice = "No channel called \"$spoken\" was found."
            else playChannel(channels, found)
        }
    }

    /** Profiles exist but nobody is signed in on the PC. */
    private fun locked() = model.store.profiles.isNotEmpty() && model.store.active == null

    /** The sections this person may open — Settings never. */
    private fun screens(): List<Section> =
        if (locked()) emptyList()
        else Section.entries.filter { it != Section.Settings && model.canOpen(it) }

    /** The favourites — none when locked or Live TV is out of reach. */
    private fun favourites(): List<Favourite> =
        if (locked() || !model.canOpen(Section.LiveTv)) emptyList()
        else model.store.favourites

    /**
     * An avatar not found in avatars is replaced by "🙂"; the last flag marks the profile that is
     * signed in now.
     */
    private fun users() = model.store.profiles.map {
        PhoneUser(it.id, it.name, it.avatar.takeIf { face -> face in avatars } ?: "🙂", it.admin, it.id == model.store.activeId)
    }

    /** POST /api/phone/user — sign in as a profile. Grown-ups give their PIN too. */
    fun signIn(body: JSONObject): JSONObject {
        val user = ui {
            model.store.profiles.find { it.id == body.optString("id") }
        } ?: refuse("That profile isn't on the PC any more.", 404)
        ui {
            // signInRefusal gives a reason the profile may not sign in now, which becomes a 403.
            model.store.signInRefusal(user)?.let { refuse(it, 403) }
        }
        if (user.admin) {
            // A grown-up who is not the owner and has a PIN of their own uses it; the owner, and
            // grown-ups without their own PIN, use the main PIN, which must then exist.
            val ownPin = !user.owner && user.pinHash.isNotEmpty()
            if (!ownPin && !ui { model.store.hasPin }) {
                refuse("Set a PIN for grown-up profiles on the PC first.", 403)
            }
            val pin = body.optString("pin").take(PIN_MAX)
            if (pin.isEmpty()) refuse("Enter the PIN for ${user.name}.", 403)
            val error = web.checkGuess {
                if (ownPin) profilePinMatches(user.pinHash, pin) else model.store.checkPin(pin)
            }
            error?.let { refuse(it, 403) }
        }
        ui {
            model.lastInput = System.currentTimeMillis()
            model.wake()
            // Choosing the profile that is already signed in still wakes the PC but does not sign
            // in or greet again.
            if (model.store.activeId != user.id) {
                model.signIn(user)
                model.greet(user)
            }
        }
        return ok()
    }

    /** Tapo devices and the picked Home Assistant entities that can be switched (no sensors). */
    private fun lights(): List<PhoneItem> =
        model.store.tapo.devices.map { PhoneItem("tapo:${it.id}", it.name) } +
            model.store.homeAssistant.picked
                .filter { HaEntity.domainOf(it.id) !in listOf(null, "sensor", "binary_sensor") }
                .map { PhoneItem("ha:${it.id}", it.name) }

    /** Voice words this PC is listening for. */
    fun voiceWords(): Map<String, VoiceCommand> = voiceCommands(
        screens().map { PhoneItem(it.name, it.title) },
        if (model.canOpen(Section.Web)) model.store.sites.map { PhoneItem(phoneSiteId(it.url), it.title) } else emptyList(),
        if (model.canOpen(Section.LiveTv)) model.store.favourites.filter { it.kind == IptvKind.Live }.map { PhoneItem(it.id, it.name) } else emptyList(),
        if (model.canUseLights) lights() else emptyList(),
    )

    /** POST /api/phone/light — turn a light, or all of them, on or off. */
    fun light(body: JSONObject): JSONObject {
        val target = body.optString("id")
        val on = body.optBoolean("on")
        // Brightness is used only when the key is present and is clamped to 1..100, so 150 becomes
        // 100 and 0 becomes 1; when the key is absent it is null.
        val brightness = if (body.has("brightness")) body.optInt("brightness").coerceIn(1, 100) else null
        // The settings are read on the UI thread, and the device calls below then run outside it.
        val tapo = ui { model.store.tapo }
        val ha = ui { model.store.homeAssistant }
        val chosen = ui { lights() }.let {
            // "all" takes every Tapo device but only Home Assistant entities in the light domain,
            // so picked switches are left alone.
            if (target == "all") it.filter {
                    item -> item.id.startsWith("tapo:")
                || HaEntity.domainOf(item.id.removePrefix("ha:")) == "light"
            } else it.filter { item -> item.id == target }
        }
        if (chosen.isEmpty()) refuse("There's no such light.", 404)
        // Every chosen device is tried even after one fails, and each failure is kept as "name:
        // reason".
        val failures = chosen.mapNotNull { item ->
            try {
                // The host is found again by matching the prefixed id; if the device has gone,
                // first throws and the general catch reports it.
                if (item.id.startsWith("tapo:")) Tapo.set(
                    tapo.devices.first { "tapo:${it.id}" == item.id }.host, tapo.email, tapo.password,
                    on, brightness,
                ) else HomeAssistant.set(ha, item.id.removePrefix("ha:"), on, brightness)
                null
            } catch (e: HaException) { "${item.name}: ${e.message}" }
            catch (e: Exception) { "${item.name}: ${Tapo.describe(e)}" }
        }
        // All failures are joined into one 409 message, so a partial success still reads as an
        // error.
        if (failures.isNotEmpty()) refuse(failures.joinToString(" "), 409)
        return ok()
    }

    /** GET /api/phone/shortcuts — everything there is to press. */
    private fun shortcuts(): JSONObject = phoneShortcuts(
        "pc",
        pcName(),
        listOf(
            "up", "down", "left", "right", "ok", "back", "home", "playpause", "pause", "resume",
            "rewind", "forward", "volup", "voldown", "mute", "chup", "chdown",
        ),
        true,
        screens().map { PhoneItem(it.name, it.title) },
        if (!locked() && model.canOpen(Section.Web)) model.store.sites.map { PhoneItem(phoneSiteId(it.url), it.title) } else emptyList(),
        favourites()
            .filter { it.kind == IptvKind.Live }
            .map { PhoneItem(it.id, it.name) },
        if (!locked() && model.canUseLights) lights() else emptyList(),
        listOf("logout", "page", "settings", "channel", "search"),
        mirror = model.mirroring.port,
        users = users(),
        favourites = favourites().map {
            // Favourite kinds are mapped to the words the phone uses: channel, movie and series.
            PhoneFavourite(
                it.id,
                it.name,
                when (it.kind) {
                    IptvKind.Live -> "channel"
                    IptvKind.Movies -> "movie"
                    IptvKind.Series -> "series"
                },
            )
        },
        locked = locked(),
        recordings = !locked() && model.canRecord,
    )

    /** POST /api/phone/key — a button pressed on the phone's remote. */
    fun key(key: String): JSONObject {
        // Every key press counts as input, even one that is then refused.
        model.lastInput = System.currentTimeMillis()
        // While the screen is covered, the first press only wakes it and the key itself is not
        // acted on.
        if (model.covered) { model.wake(); return ok() }
        val watching = model.watching
        val screen = player()
        // Rewind steps back 10 000 ms and forward steps ahead 30 000 ms, and only for video; pause
        // and resume only act when the play state needs to change.
        when (key) {
            "playpause" -> if (watching is Watching.Video) screen?.togglePause()
            "resume" -> if (watching != null && screen != null && !screen.playing) screen.togglePause()
            "pause" -> if (watching != null && screen != null && screen.playing) screen.togglePause()
            "rewind" -> if (watching is Watching.Video) screen?.skip(-10_000)
            "forward" -> if (watching is Watching.Video) screen?.skip(30_000)
            "mute" -> side.controls.press(SoundKey.Mute)
            "volup", "voldown" -> {
                // Each press moves the volume by 5; the player then gets allowedVolume, which may
                // differ from the requested value, and it is set for both video and radio.
                model.changeVolume(model.volume + if (key == "volup") 5 else -5)
                screen?.setVolume(model.allowedVolume)
                screen?.setRadioVolume(model.allowedVolume)
            }
            "chup", "chdown" -> if (watching is Watching.Channel) {
                // Only a channel being watched can step, by one in either direction.
                model.watching = watching.step(if (key == "chup") 1 else -1)
            }
            "back" -> model.back()
            "ok", "up", "down", "left", "right" -> web.press(key)
            "home" -> {
                if (model.store.profiles.isNotEmpty() && model.store.active == null) {
                    refuse("Choose who's watching first.", 409)
                }
                // When closing the handover returns true and Games may be opened, home opens
                // Games; otherwise it opens Home.
                val closing = model.handover?.close() ?: false
                model.popups.clear()
                model.watching = null
                model.open(
                    if (closing && model.canOpen(Section.Games)) Section.Games else Section.Home,
                )
                model.aside = false
                model.comeBack()
            }
            else -> refuse("This PC doesn't have that button.")
        }
        return ok()
    }

    /** POST /api/phone/open — open a screen, website, channel, series or movie. */
    fun open(type: String, id: String): JSONObject {
        // The PC is woken before the lock check, so a refused request still wakes it.
        model.wake()
        if (model.store.profiles.isNotEmpty() && model.store.active == null) {
            refuse("Choose who's watching first.", 409)
        }
        when (type) {
            "screen" -> {
                // screens() never contains Settings and is empty while locked, so neither can be
                // opened from here.
                val section = screens().find { it.name == id } ?: refuse("That screen isn't available.", 404)
                model.popups.clear()
                model.watching = null
                model.open(section)
            }
            "channel" -> {
                // Channels are looked up in the store's favourites directly, while series and
                // movies go through favourites(), which is empty when Live TV is out of reach,
                // giving a 404.
                val channel = model.store.favourites.find { it.kind == IptvKind.Live && it.id == id }
                    ?: refuse("That channel isn't a favourite.", 404)
                web.playFromPhone(IptvKind.Live, channel.id, channel.name)
            }
            "series", "movie" -> {
                val kind = if (type == "movie") IptvKind.Movies else IptvKind.Series
                val item =
                    favourites().find { it.kind == kind && it.id == id }
                        ?: refuse("That isn't a favourite.", 404)
                model.popups.clear()
                model.watching = null
                model.stopRadio()
                if (kind == IptvKind.Movies) {
                    model.section = Section.LiveTv
                    // A movie starts playing straight away; a series opens its page in the hub
                    // instead.
                    model.watching = model.filmVideo(item.id, item.name, item.extension, item.logo)
                } else {
                    model.section = Section.LiveTv
                    model.live.choice = HubChoice.Series
                    model.live.series = IptvItem(item.id, item.name, item.extension, item.logo)
                }
            }
            "site" -> {
                if (!model.canOpen(Section.Web)) refuse("The person signed in on the PC can't use Web.", 403)
                val site = model.store.sites.find { phoneSiteId(it.url) == id }
                    ?: refuse("That website isn't saved.", 404)
                // webAddress gives null for an address it cannot use, which becomes a 400;
                // openOutside returning false becomes a 409.
                val address = webAddress(site.url) ?: refuse("That website's address isn't right.")
                if (!model.openOutside { side.controls.browse(address) }) refuse("Windows couldn't open it.", 409)
            }
            else -> refuse("There's nothing here.", 404)
        }
        return ok()
    }

    private fun checkLiveTv() {
        // Permission is checked before the TV service setup, so a blocked person sees 403 even
        // when IPTV is not set up.
        if (!model.canOpen(Section.LiveTv)) refuse("Live TV is switched off for this person.", 403)
        if (!model.store.iptv.isComplete) refuse("Add your TV service under IPTV in Settings first.", 409)
    }

    private fun clearOverlays() { model.popups.clear(); model.watching = null }

    /**
     * index comes from pickByName, so it always points into the same channels list that was passed
     * in.
     */
    private fun playChannel(channels: List<IptvChannel>, index: Int) {
        model.popups.clear()
        model.watching = null
        model.section = Section.LiveTv
        model.watchChannel(channels, channels[index])
    }

}

/**
 * PINs from the phone are cut to this many characters before any check.
 */
private const val PIN_MAX = 20
