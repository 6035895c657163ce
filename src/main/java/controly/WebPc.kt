/*
 * Answers the web remote's PC settings requests. route matches each path and the GET/POST flag to
 * a read method, which builds a JSON reply, or to a change method. A change method checks the
 * body, saves through model.store and usually returns the read method's fresh reply. Store reads
 * and writes are wrapped in ui, while calls such as AlertMail.register, WindowsShares lookups,
 * side.fetch and side.apps are made outside it. Any rejection goes through refuse, which throws
 * WebError with a status, so a change stops at the first bad input. A screen-resolution trial
 * keeps its state in timer and trying under this object's lock, and a timer undoes it unless
 * keepResolution runs first.
 */
package controly

import java.io.File
import java.net.URI
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the web remote's settings pages for the PC.
 */
internal class WebPc(
    private val web: WebRemote,
    private val model: AppModel,
    private val side: PcSide,
) {
    /**
     * The settings the remote may read and change from its playback page.
     */
    private val playbackKeys = listOf(
        "rememberPlace", "autoPlayNext", "skipSeconds", "startBufferSeconds",
        "iptvCatalogRefreshHours", "recordKeepDays",
        "uiBrightness", "uiContrast", "uiSaturation", "uiWarmth",
        "ttsSpeed", "storyAnimation", "photoMemories", "popupSeconds", "nightUpdate",
    )

    /**
     * The pending automatic revert of a resolution trial. It is replaced on each tryResolution and
     * cancelled by keepResolution and revertResolution.
     */
    private var timer: Timer? = null
    private var trying: ScreenMode? = null

    /**
     * Every read and write of model.store here goes through web.ui, and the block's result is
     * passed straight back.
     */
    private fun <T> ui(block: () -> T): T = web.ui(block)

    private fun getOk(): JSONObject = JSONObject().put("ok", true)

    /**
     * The usual reply to a change: ok plus a message for the page to show.
     */
    private fun said(message: String): JSONObject = JSONObject().put("ok", true).put("message", message)

    /**
     * Builds one JSON object per item, in list order.
     */
    private fun <T> array(list: List<T>, row: (T) -> JSONObject): JSONArray = JSONArray(list.map(row))

    /**
     * Returns Nothing, so it can follow ?: or stand as a when branch. The status is 400 unless one
     * is given. Elsewhere 403 marks the licence, 404 something gone, 409 a state or outside
     * refusal and 502 a failed problem send.
     */
    private fun refuse(message: String, status: Int = 400): Nothing = throw WebError(status, message)

    /**
     * Returns null for any path, or any method on a known path, that has no handler here. For
     * example, a GET to /api/pc/speedtest or a POST to /api/pc/about both give null.
     */
    fun route(path: String, post: Boolean, body: JSONObject): JSONObject? = when (path) {
        "/api/pc/health" -> if (post) side.health(ui { model.healthInput() }) else null
        "/api/pc/notifications" -> ui { if (post) Notifications.clear(); Notifications.json() }
        "/api/pc/report" -> ui {
            // A report POST can both switch the report and send one. The switch is applied first,
            // so it is in place before the send in the same request.
            if (post) {
                // The enabled flag changes only when "on" is present, so a POST carrying only "do"
                // leaves it as it was.
                if (body.has("on")) WeeklyReport.setEnabled(model.store, body.optBoolean("on"))
                if (body.optString("do") == "send") WeeklyReport.send(model.store)
            }
            // Read after any change, so the reply shows the state just saved.
            WeeklyReport.json(model.store)
        }
        "/api/pc/sharing" -> if (post) changeSharing(body) else sharing()
        "/api/pc/crashes" -> if (post) clearCrashes(body) else crashes()
        "/api/pc/about" -> if (post) null else AboutText.json()
        "/api/pc/licences" -> if (post) null else JSONObject().put("text", AboutText.fullLicences())
        "/api/pc/problem" -> {
            // Only POST is handled. Without "send" set to true, the note is only previewed and
            // nothing is sent.
            if (!post) null
            else if (body.optBoolean("send")) {
                // send gives back an error message, or null on success. A message turns into a 502
                // refusal.
                ProblemReport.send(body.optString("note"))?.let { refuse(it, 502) }
                said("Sent. Thank you.")
            } else said(ProblemReport.preview(body.optString("note")))
        }
        "/api/pc/scenes" -> if (post) changeScenes(body) else scenes()
        "/api/pc/buttons" -> if (post) changeButtons(body) else buttons()
        "/api/pc/network" -> if (post) changeNetwork(body) else networkSettings()
        "/api/pc/remote" -> if (post) changeRemote(body) else remoteSettings()
        "/api/pc/windows" -> if (post) changeWindows(body) else windows()
        "/api/pc/apps" -> if (post) changeApps(body) else apps()
        "/api/pc/approvals" -> ui {
            // decide returning false means the id was already answered, which is a 400. The
            // pending list is read only after the decision.
            if (post) if (!Requests.decide(model.store, body.optString("id"), body.optBoolean("approve"))) refuse("That request has already been answered.")
            JSONObject().put("requests", array(Requests.pending(model.store)) { r ->
                JSONObject().put("id", r.id).put("name", r.name).put("minutes", r.minutes).put("time", ukFormat("d MMM HH:mm", Date(r.at)))
            })
        }
        "/api/pc/games" -> if (post) clearGames() else games()
        "/api/pc/folders" -> if (post) changeFolders(body) else folders()
        "/api/pc/sites" -> if (post) changeSites(body) else sites()
        "/api/pc/recordfolder" -> if (post) changeRecordFolder(body) else recordFolder()
        "/api/pc/openroms" -> if (post) ui { said(openGamesFolder(model)) } else null
        "/api/pc/discover" -> if (post) discover(body) else null
        "/api/pc/ring" -> if (post) changeRing(body) else ringState()
        "/api/ha" -> if (post) changeHa(body) else haSettingsJson(ui { model.store.homeAssistant })
        "/api/ha/now", "/api/ha/entities" ->
            if (post) null else askHa { haListJson(ui { model.store.homeAssistant }, path == "/api/ha/now") }
        "/api/pc/playback" -> if (post) changePlayback(body) else playback()
        "/api/pc/system" -> if (post) changeSystem(body) else system()
        "/api/pc/speedtest" -> if (post) said(SpeedTest.run()) else null
        "/api/plex" -> if (post) { ui { val old = getPlex(model.store); savePlex(model.store, PlexConfig(body.optString("server", old.server), body.optString("token").ifEmpty { old.token }, old.clientId)) }; plexState() } else plexState()
        "/api/plex/link" -> if (post) { PlexLink.start(model.store); said("Asking Plex for a code...") } else null
        "/api/plex/test" -> if (post) said(PlexClient(ui { getPlex(model.store) }).test()) else null
        "/api/plex/disconnect" -> if (post) ui { savePlex(model.store, PlexConfig("", "", getPlex(model.store).clientId)); getOk() } else null
        else -> null
    }

    /**
     * signedIn comes only from whether the saved token is non-empty. The token itself is never put
     * in the reply.
     */
    private fun plexState(): JSONObject = ui {
        val config = getPlex(model.store)
        JSONObject().put("server", config.server).put("signedIn", config.token.isNotEmpty())
            .put("code", PlexLink.code).put("status", PlexLink.status)
    }

    /**
     * message is added only when given. wantsCode tells the page to ask for a code and comes from
     * ringSignIn's second result.
     */
    private fun ringState(message: String? = null, wantsCode: Boolean = false): JSONObject = ui {
        val r = model.store.getRing()
        JSONObject().put("signedIn", r.token.isNotEmpty()).put("motion", r.motion).put("snapshot", r.snapshot)
            .put("status", RingState.status).put("devices", JSONArray(RingState.devices))
            .put("wantsCode", wantsCode).also { if (message != null) it.put("message", message) }
    }

    /**
     * Chooses the action from "do". Any other value is refused with 400.
     */
    private fun changeRing(body: JSONObject): JSONObject = when (body.optString("do")) {
        "signin" -> {
            // Runs outside ui. A blank code becomes null, so a first attempt with only email and
            // password sends no code.
            val (message, wantsCode) = ringSignIn(
                model.store,
                body.optString("email"),
                body.optString("password"),
                body.optString("code").ifBlank { null },
            )
            ringState(message, wantsCode)
        }
        "signout" -> {
            // Signing out clears only the token. The motion and snapshot choices stay saved.
            ui { model.store.saveRing(model.store.getRing().copy(token = "")) }
            ringState()
        }
        "options" -> {
            ui {
                val old = model.store.getRing()
                // Each option falls back to its old value, so a POST that names only motion leaves
                // snapshot as it was.
                model.store.saveRing(old.copy(
                    motion = body.optBoolean("motion", old.motion),
                    snapshot = body.optBoolean("snapshot", old.snapshot),
                ))
            }
            ringState()
        }
        else -> refuse("That isn't something this page can do.")
    }

    /**
     * Lists each crash from side.crashes() with its id, a formatted time, its summary and its full
     * text, without going through ui.
     */
    private fun crashes(): JSONObject = JSONObject().put(
        "crashes",
        array(side.crashes().list()) { c ->
            JSONObject().put("id", c.id).put("time", ukFormat("d MMM HH:mm:ss", Date(c.time)))
                .put("summary", c.summary).put("text", c.text)
        },
    )

    private fun clearCrashes(body: JSONObject): JSONObject {
        // Only "do": "clear" is accepted. Anything else is a 400 and nothing is cleared.
        if (body.optString("do") != "clear") refuse("That isn't something this page can do.")
        side.crashes().clear()
        return said("The crash logs are cleared.")
    }

    /**
     * Finds shares on the network, and lists what a given one offers once the PC has signed in to it.
     * An empty `host` means "find some".
     */
    private fun discover(body: JSONObject): JSONObject {
        // A host of only spaces counts as empty and starts a search.
        val host = body.optString("host").trim()
        // A computer whose folders are null gets an empty array, so the page always receives a
        // list.
        if (host.isEmpty()) return JSONObject().put("computers", array(WindowsShares.search()) { s ->
            JSONObject().put("host", s.host).put("name", s.name).put("folders", JSONArray(s.folders ?: emptyList<String>()))
        })
        // The user is trimmed and cut to 100 characters. The password is only cut to 200, since
        // its spaces may matter.
        val user = body.optString("user").trim().take(100)
        val password = body.optString("password").take(200)
        val (folders, error) = WindowsShares.signInAndList(host, user, password)
        // signInAndList gives either folders or an error. Null folders turn the error into a 409.
        if (folders == null) return refuse(error, 409)
        return JSONObject().put("folders", JSONArray(folders))
    }

    /**
     * The reply carries the address and its confirmation state but never the token kept in
     * st.alertMail.
     */
    private fun sharing(message: String? = null): JSONObject = ui {
        JSONObject()
            .put("email", AlertMail.address(model.store))
            .put("confirmed", AlertMail.confirmed(model.store))
            .put("waiting", AlertMail.waitingForCode(model.store))
            .put("emailAlerts", model.store.prefs.emailAlerts)
            .put("syncCode", model.store.prefs.syncCode)
            .put("paid", side.paid())
            .put("presets", JSONArray(Presets.names(model.store)))
            .also { if (message != null) it.put("message", message) }
    }

    /**
     * Every accepted "do" returns from inside the when. An unknown action, or a branch that does
     * not return, falls through to the refusal at the end.
     */
    private fun changeSharing(body: JSONObject): JSONObject {
        val st = model.store
        when (body.optString("do")) {
            "register" -> {
                val email = body.optString("email").trim()
                // register runs outside ui. The token is stored only when it comes back non-null,
                // and a null error falls back to a general message.
                val (token, error) = AlertMail.register(email)
                if (token == null) refuse(error ?: "That didn't work.")
                ui { st.alertMail = token }
                return sharing("A code has been emailed to $email.")
            }
            "verify" -> {
                // verify takes the stored token and the typed code, and the token it returns
                // replaces the stored one.
                val (token, error) = AlertMail.verify(ui { st.alertMail }, body.optString("code"))
                if (token == null) refuse(error ?: "That didn't work.")
                ui { st.alertMail = token }
                return sharing("Confirmed.")
            }
            "forget" -> {
                // Capturing the old token, clearing it and turning email alerts off happen in one
                // ui block. AlertMail.forget is then called with the captured token outside it.
                val old = ui {
                    val t = st.alertMail
                    st.alertMail = ""
                    st.savePrefs(st.prefs.copy(emailAlerts = false))
                    t
                }
                AlertMail.forget(old)
                return sharing("Forgotten.")
            }
            "alerts" -> {
                ui { st.savePrefs(st.prefs.copy(emailAlerts = body.optBoolean("on"))) }
                return sharing()
            }
            "sync" -> {
                // Household sync needs the full licence and is refused with 403 otherwise. The
                // cleaned code is saved before run is attempted.
                if (!side.paid()) refuse("This is part of the full licence.", 403)
                ui { st.savePrefs(st.prefs.copy(syncCode = HouseholdSync.clean(body.optString("code")))) }
                // A null result from run means nothing to report, so "Saved." is shown instead.
                val message = HouseholdSync.run(st)
                return sharing(message ?: "Saved.")
            }
            "savepreset" -> {
                // Presets.save returning false falls through to the 400 telling the user to give a
                // name.
                if (ui { Presets.save(st, body.optString("name")) }) return sharing("Saved.")
                refuse("Give the preset a name.")
            }
            "applypreset" -> {
                val name = body.optString("name")
                // apply returning false means no preset has that name, which is a 404.
                if (ui { Presets.apply(st, name) }) return sharing("$name is now in use.")
                refuse("No such preset.", 404)
            }
            "deletepreset" -> {
                ui { Presets.delete(st, body.optString("name")) }
                return sharing()
            }
            "test" -> {
                // A null token means the address is not confirmed yet, so the request is refused
                // before any send.
                val token = ui { AlertMail.token(st) } ?: refuse("Confirm the email address first.")
                // send gives an error message, or null on success. A message becomes a 400.
                AlertMail.send(token, "remote-signin")?.let { refuse(it) }
                return sharing("A test email has been sent.")
            }
        }
        refuse("That isn't something this page can do.")
    }

    /**
     * Copies only playbackKeys from the prefs JSON. With org.json, putting a null value removes
     * the key, so a key the prefs lack is left out of the reply.
     */
    private fun playback(): JSONObject = ui {
        val prefs = model.store.prefs.toJson()
        JSONObject().also { out -> playbackKeys.forEach { out.put(it, prefs.opt(it)) } }
    }

    private fun changePlayback(body: JSONObject): JSONObject {
        ui {
            // Only allowed keys that appear in the body are patched. Other keys in the body are
            // ignored, and values are passed to prefs.with as sent.
            val chosen = playbackKeys.filter { body.has(it) }
            val patch = JSONObject()
            chosen.forEach { patch.put(it, body.get(it)) }
            model.store.savePrefs(model.store.prefs.with(patch))
        }
        // The reply is read again after saving, so it shows what prefs.with kept.
        return playback()
    }

    /**
     * backup is JSON null when side.canBackUp() is false. checked is empty text while checkedAt is
     * 0, and available is JSON null when no update is known.
     */
    private fun system(): JSONObject = ui {
        val s = model.store
        JSONObject()
            .put("mirror", s.prefs.mirrorReceiver)
            .put("liveView", s.liveView)
            .put("filesGrid", s.filesGrid)
            .put("cast", JSONObject().put("on", s.prefs.castReceiver).put("running", model.casting.on).put("problem", model.casting.problem ?: "").put("name", model.casting.name))
            .put("update", JSONObject().put("version", AppUpdater.currentName).put("message", model.update.message).put("checked", model.update.checkedAt.takeIf { it > 0L }?.let { ukFormat("HH:mm", Date(it)) } ?: "").put("busy", model.update.busy).put("available", model.update.available?.name ?: JSONObject.NULL))
            .put("licensed", side.paid())
            .put("checkin", JSONObject().put("on", model.checkIn.on).put("about", "Sends a random ID, Android or Windows, and the app version, so we can count installs. See tvremote.example/privacy."))
            .put("backup", if (!side.canBackUp()) JSONObject.NULL else {
                // ok is judged only by whether the last message starts with "Backed up". The
                // password is reported only as present or not.
                val b = s.backup
                JSONObject().put("auto", b.auto).put("hasPassword", b.password.isNotEmpty())
                    .put("last", if (b.lastTime == 0L) "Never backed up." else "Last backup: ${ukFormat("EEE d MMM HH:mm", Date(b.lastTime))}.")
                    .put("message", b.lastMessage).put("ok", b.lastMessage.startsWith("Backed up"))
                    .put("busy", model.backingUp).put("codeKept", b.codeKept)
            })
    }

    private fun changeSystem(body: JSONObject): JSONObject {
        val action = body.optString("do")
        // Order matters here. A copy without a backup server gets a 409 for any backup action
        // before the licence is checked, so it never sees the licence message for them.
        if (action.startsWith("backup") && !side.canBackUp()) refuse("This copy of the app has no backup server.", 409)
        // Backup and check-in need the full licence; the other buttons don't.
        if ((action.startsWith("backup") || action == "checkin") && !side.paid())
            refuse("Backup, restore and the daily check-in are part of the full licence.", 403)
        // Actions not named below, including unknown ones, end in "No such button."
        return when (action) {
            "filesgrid" -> ui {
                // The message is chosen from the value read back after the assignment.
                model.store.filesGrid = body.optBoolean("on")
                said(if (model.store.filesGrid) "Folders show as a grid on the PC." else "Folders show as a list on the PC.")
            }
            "mirror" -> ui {
                val on = body.optBoolean("on")
                model.store.savePrefs(model.store.prefs.copy(mirrorReceiver = on))
                // Any running mirroring is stopped only when the switch is turned off.
                if (!on) model.mirroring.stop("Screen mirroring was switched off on the PC.")
                said(if (on) "Mirroring from paired phones is on." else "Mirroring from paired phones is off.")
            }
            "backupRestore" -> restore(body.optString("password"))
            "backupAuto" -> ui {
                model.store.saveBackup(model.store.backup.copy(auto = body.optBoolean("on")))
                said("Saved.")
            }
            "backupCode" -> said(OnlineBackup.recoveryCode ?: "Windows didn't give a number for this PC, so there is no code.")
            "backupKeep" -> {
                // keepCode runs outside ui. If it throws RestoreException, the request ends with a
                // 409 and codeKept is not saved.
                val keep = body.optBoolean("on")
                try {
                    OnlineBackup.keepCode(keep)
                } catch (e: RestoreException) {
                    refuse(e.message ?: "Could not change that.", 409)
                }
                ui {
                    model.store.saveBackup(model.store.backup.copy(codeKept = keep))
                    said(if (keep) "A copy of the recovery code is kept with Controly support." else "The copy of the recovery code was removed.")
                }
            }
            "backupMail" -> {
                val email = body.optString("email")
                try {
                    // A failed email ends with a 409. On success the message shows the trimmed
                    // address.
                    OnlineBackup.emailCode(email)
                } catch (e: RestoreException) {
                    refuse(e.message ?: "Could not send the email.", 409)
                }
                said("Sent to ${email.trim()}. Keep that email private: anyone with the code can fetch this PC's backup.")
            }
            "backupPassword" -> {
                // The password is cut to 100 characters and must then be at least 8. For example,
                // "secret1" (7) is refused.
                val password = body.optString("password").take(100)
                if (password.length < 8) refuse("Use at least 8 characters.")
                val locked = Secrets.lock(password)
                // An empty result from Secrets.lock means it could not be locked. Only the locked
                // form is ever saved.
                if (locked.isEmpty()) refuse("Windows couldn't keep that password.", 409)
                ui {
                    model.store.saveBackup(model.store.backup.copy(password = locked))
                    said("Password saved. It's used from the next backup.")
                }
            }
            "cast" -> ui {
                model.store.savePrefs(model.store.prefs.copy(castReceiver = body.optBoolean("on")))
                said(if (body.optBoolean("on")) "Casting is on." else "Casting is off.")
            }
            "check" -> ui {
                // Only starts the check. The update state is read later through system().
                model.checkForUpdate(false, side.look)
                said("Looking for an update...")
            }
            "backupNoPassword" -> ui {
                // Clears the saved backup password, so later backups are made without one.
                model.store.saveBackup(model.store.backup.copy(password = ""))
                said("Later backups will leave passwords out.")
            }
            "checkin" -> ui {
                model.checkIn.switch(body.optBoolean("on"))
                said(if (body.optBoolean("on")) "Daily check-in is on." else "Daily check-in is off, and its ID is deleted.")
            }
            "backupOldRestore" -> restore(body.optString("password"), body.optString("code"))
            "backupNow" -> ui {
                // Refused with 409 before starting when worthKeeping says the store has nothing to
                // keep.
                if (!OnlineBackup.worthKeeping(model.store)) refuse("There's nothing to back up yet.", 409)
                model.backUpNow(send = side.send)
                said("Backing up...")
            }
            "liveview" -> ui {
                model.store.liveView = body.optBoolean("on")
                said(if (model.store.liveView) "Paired phones can see the screen." else "Paired phones can't see the screen.")
            }
            "install" -> ui {
                // Installing needs an update found by an earlier check. Otherwise it is a 409.
                if (model.update.available == null) refuse("Check for an update first.", 409)
                model.installUpdate()
                said(model.update.message)
            }
            else -> refuse("No such button.")
        }
    }

    /**
     * Fetches this PC's backup, or an older one by its recovery code, and restores it.
     */
    private fun restore(typed: String, code: String = ""): JSONObject {
        // A non-blank code fetches an older backup by that code. Otherwise this PC's own backup is
        // fetched through side. Both run outside ui.
        val text = try {
            if (code.isNotBlank()) OnlineBackup.fetchOld(code) else side.fetch()
        }
        catch (e: RestoreException) {
            val said = e.message ?: "The backup couldn't be fetched."
            // The recovery-code hint is added only when this PC's own backup was asked for and the
            // message mentions "no backup" in any case. For example, "No backup found." gains the
            // hint, but the same message after a code lookup does not.
            refuse(
                if (code.isBlank() && said.contains("no backup", true))
                    "$said If Windows was installed again, type the recovery code you saved under Recovery code, then restore."
                else said,
                409,
            )
        }
        return ui {
            val message = try {
                // A typed password is used when given. Otherwise the saved locked backup password
                // is unlocked and used.
                Restore.apply(text, typed.ifEmpty { Secrets.unlock(model.store.backup.password) }, model.store)
            } catch (e: Exception) {
                // Any failure while applying becomes a 409, and lastRestore is then not stamped.
                refuse(e.message ?: "That backup couldn't be read.", 409)
            }
            // Stamped only after Restore.apply has returned.
            model.store.saveBackup(model.store.backup.copy(lastRestore = System.currentTimeMillis()))
            // Sign in to a restored profile if none is active.
            if (model.store.profiles.isNotEmpty() && model.store.active == null) model.signIn(null)
            // The restore's message is both set as a notice through model.setNotice and returned
            // to the page.
            model.setNotice(message)
            said(message)
        }
    }

    private fun networkSettings(): JSONObject = ui {
        val prefs = model.store.prefs
        JSONObject().put("playQr", playRemoteQrUri)
            .put("playUrl", "https://play.google.com/store/apps/details?id=com.example.remote")
            .put("port", prefs.webPort).put("phonePort", prefs.phonePort).put("oldTv", prefs.sharpPage)
            .put("oldTvUrl", ((web.addresses(prefs.webPort).firstOrNull() ?: ("http://this-PC's-address:${prefs.webPort}")) + "/livetv"))
    }

    private fun changeNetwork(body: JSONObject): JSONObject = ui {
        // One change per POST, chosen in this order: oldTv, then phonePort, then port. A body with
        // none of these is read as a web port change.
        val chosen = if (body.has("oldTv")) {
            model.store.savePrefs(model.store.prefs.copy(sharpPage = body.optBoolean("oldTv")))
            said(if (body.optBoolean("oldTv")) "Live TV for an old TV is on." else "Live TV for an old TV is off.")
        } else if (body.has("phonePort")) {
            // A value that is not a number is a 400. changePhonePort gives an error message, or
            // null on success, and a message becomes a 409.
            val port = body.optString("phonePort").trim().toIntOrNull() ?: refuse("Type the port as a number.")
            web.changePhonePort(port)?.let { refuse(it, 409) }
            said("Port saved. Pair the phone again.")
        } else {
            val port = body.optString("port").trim().toIntOrNull() ?: refuse("Type the port as a number.")
            web.changePort(port)?.let { refuse(it, 409) }
            // The new port is sent back so the page can move to it.
            JSONObject().put("ok", true).put("port", port).put("message", "Port saved. This page is moving to it.")
        }
        chosen
    }

    /**
     * The DDNS secret is reported only as hasSecret. Blank status lines from the running service
     * are dropped, and the list of sign-ins is cut to its first 20 entries.
     */
    private fun remoteSettings(): JSONObject = ui {
        val remote = model.store.remote
        val service = model.remote
        JSONObject()
            .put("on", remote.enabled)
            .put("host", remote.host)
            .put("provider", remote.ddns.provider)
            .put("user", remote.ddns.user)
            .put("hasSecret", remote.ddns.secret.isNotEmpty())
            .put("upnp", remote.ddns.upnp)
            .put("staging", remote.staging)
            .put("port", remote.port)
            .put("checkPort", challengePortFor(model.store.prefs.webPort, remote.port))
            .put("twoStep", remote.twoStepSetUp)
            .put("secure", model.web?.secureRunning ?: false)
            // What the running service has to say about the hostname, the router and the certificate.
            .put("status", JSONArray(listOfNotNull(
                service?.hostnameStatus,
                service?.routerStatus,
                service?.certificateStatus,
            ).filter { it.isNotBlank() }))
            .put("providers", array(ddnsProviders) { p ->
                JSONObject().put("id", p.id).put("name", p.name)
                    .put("hint", p.hostHint).put("userLabel", p.userLabel ?: "")
                    .put("secretLabel", p.secretLabel)
            })
            .put("signIns", array(SignIns.list(model.store).take(20)) { s ->
                JSONObject().put("time", ukFormat("d MMM HH:mm", Date(s.time))).put("ip", s.ip)
                    .put("ok", s.ok).put("note", s.note)
            })
    }

    /**
     * Chooses the action from "do". Any other value is "No such button."
     */
    private fun changeRemote(body: JSONObject): JSONObject = when (body.optString("do")) {
        "save" -> ui {
            val old = model.store.remote
            // The provider is looked up by the id sent. An unknown id is a 400.
            val provider = ddnsProvider(body.optString("provider")) ?: refuse("Choose a hostname service.")
            // The host is lowercased before it is checked and saved.
            val host = body.optString("host").trim().lowercase()
            if (!isHostname(host)) refuse("That doesn't look like a hostname, such as ${provider.hostHint}.")
            // A blank box leaves the secret as it is, and a provider that was just changed does
            // not inherit the old one's.
            val secret = body.optString("secret").take(1000).ifBlank { if (provider.id == old.ddns.provider) old.ddns.secret else "" }
            // Turning remote access on needs two-step sign-in already set up, and is a 409
            // otherwise. Saving with it off never needs it.
            val on = body.optBoolean("on")
            if (on && !old.twoStepSetUp) refuse("Set up two-step sign-in at the PC first, in Settings, Web Remote.", 409)
            // lastIp and lastTime are cleared on every save.
            model.store.saveRemote(old.copy(
                enabled = on,
                ddns = old.ddns.copy(
                    provider = provider.id,
                    host = host,
                    user = body.optString("user").trim().take(200),
                    secret = secret,
                    lastIp = "",
                    lastTime = 0,
                    upnp = body.optBoolean("upnp"),
                ),
                staging = body.optBoolean("staging"),
                0L,
            ))
            // The saved settings are applied after the store write, so apply sees the new values.
            model.remote?.apply(model.work)
            // Switched off: the router lets go of the ports it opened.
            if (old.enabled && !on && old.ddns.upnp) model.remote?.closeRouter(model.work)
            said("Saved.")
        }
        "check" -> ui {
            // A check is refused with 409 while remote access is off.
            if (!model.store.remote.enabled) refuse("Switch access from outside on first.", 409)
            model.remote?.tryNow(model.work)
            said("Checking. This can take a minute.")
        }
        "port" -> ui {
            val port = body.optString("port").trim().toIntOrNull() ?: refuse("Type the port as a number.")
            // changeOutsidePort gives an error message, or null on success. A message becomes a
            // 409.
            web.changeOutsidePort(port)?.let { refuse(it, 409) }
            said("Outside port saved. If you forward ports yourself, change the router to match.")
        }
        else -> refuse("No such button.")
    }

    /** Home Assistant failures come back to the page as a refusal with their message. */
    private fun <T> askHa(job: () -> T): T =
        try {
            job()
        } catch (e: HaException) {
            // An exception with no message becomes a refusal with empty text.
            refuse(e.message ?: "")
        }

    private fun changeHa(body: JSONObject): JSONObject {
        // The old settings are read under ui. haChange runs outside it, and a null result saves
        // nothing while its message is still returned.
        val before = ui { model.store.homeAssistant }
        val (after, message) = askHa {
            haChange(before, body)
        }
        if (after != null) ui { model.store.saveHomeAssistant(after) }
        return said(message)
    }

    /**
     * Lists each scene's fields for the page, with urls as an array.
     */
    private fun scenes(): JSONObject = ui {
        JSONObject().put("items", array(model.store.scenes) { s ->
            JSONObject().put("id", s.id).put("name", s.name).put("icon", s.icon)
                .put("lights", s.lights).put("brightness", s.brightness)
                .put("volume", s.volume).put("urls", JSONArray(s.urls)).put("goTo", s.goTo)
        })
    }

    /** Save what the page sent, or run the scene it named. The page holds the whole list. */
    private fun changeScenes(body: JSONObject): JSONObject = ui {
        // A non-empty run id runs that scene and saves nothing, even if items were also sent.
        val run = body.optString("run")
        if (run.isNotEmpty()) {
            // A scene deleted since the page loaded gives a 404.
            val scene = model.store.scenes.firstOrNull { it.id == run } ?: refuse("That scene has gone.", 404)
            run(model, scene)
            return@ui said("${scene.name} done.")
        }
        // Missing items is a 400. Entries that are not objects are dropped, and the saved list
        // replaces the whole old one.
        val incoming = body.optJSONArray("items") ?: refuse("Nothing to save.")
        model.store.saveScenes((0 until incoming.length()).mapNotNull { incoming.optJSONObject(it) }.map { o ->
            HomeScene(
                id = o.optString("id"),
                name = o.optString("name"),
                icon = o.optString("icon"),
                lights = o.optString("lights"),
                brightness = o.optInt("brightness"),
                volume = o.optInt("volume", -1),
                urls = o.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
                goTo = o.optString("goTo"),
            )
        })
        said("Saved.")
    }

    /**
     * Sends the buttons in the form HomeButtons.toJson gives.
     */
    private fun buttons(): JSONObject = ui {
        JSONObject().put("buttons", JSONArray(HomeButtons.toJson(model.store.homeButtons)))
    }

    /** Save the buttons the page sent, or press the one it named. */
    private fun changeButtons(body: JSONObject): JSONObject = ui {
        val run = body.optString("run")
        if (run.isNotEmpty()) {
            // As with scenes, an id no longer saved gives a 404, and pressing a button saves
            // nothing.
            val button = model.store.homeButtons.firstOrNull { it.id == run } ?: refuse("That button has gone.", 404)
            press(model, button)
            return@ui said("${button.name} sent.")
        }
        val incoming = body.optJSONArray("buttons") ?: refuse("Nothing to save.")
        // The array is turned back into text so HomeButtons.parse can read it. HomeButtons.clean
        // then filters it before it replaces the saved buttons.
        model.store.saveHomeButtons(HomeButtons.clean(HomeButtons.parse(incoming.toString())))
        said("Saved.")
    }

    /**
     * Reads the power plan rather than holding a copy of it.
     */
    private fun times(setting: PowerSetting): JSONObject {
        // A null result from powerTimes gives JSON null for both pluggedIn and onBattery.
        val t = side.controls.powerTimes(setting)
        return JSONObject().put("id", setting.name).put("title", setting.title)
            .put("pluggedIn", t?.pluggedIn ?: JSONObject.NULL).put("onBattery", t?.onBattery ?: JSONObject.NULL)
    }

    /**
     * Only the voice part is read under ui. The rest comes from side.controls and side.startup,
     * and trying is read under this object's lock.
     */
    private fun windows(): JSONObject = JSONObject()
        .put("voice", ui { JSONObject().put("on", model.store.prefs.voice).put("status", model.voice.status) })
        .put("saver", side.controls.screensaverOn() ?: JSONObject.NULL)
        .put("power", array(PowerSetting.entries, ::times))
        .put("choices", JSONArray(minuteChoices))
        .put("mode", side.controls.currentMode()?.label ?: JSONObject.NULL)
        .put("modes", JSONArray(side.controls.screenModes().map { it.label }))
        .put("trying", synchronized(this) { trying?.label } ?: JSONObject.NULL)
        .put("startup", JSONObject().put("can", side.startup.program() != null)
            .put("on", side.startup.startsWithWindows)
            .put("signIn", side.startup.autoSignIn() ?: JSONObject.NULL)
            .put("warning", "With automatic sign-in, anyone who switches this PC on gets into your Windows account without a password. Only use it on a PC kept somewhere you trust.")
            .put("steps", "In Autologon's window: allow Windows' permission question, read Microsoft's terms and agree if you accept them, check the user name, type your Windows password and press Enable. Windows keeps the password locked away: Controly TV never sees it. To stop signing in automatically, open Autologon again and press Disable.")
            .put("autologon", "At the PC, open Settings, Windows, then \"Set up with Microsoft Autologon\". It is only ever set up at the PC, because it needs Windows' permission and your Windows password there, which you type into Microsoft's window, never into this page."))

    /**
     * Turns a Windows call's true or false into "Done." or a 409.
     */
    private fun changed(done: Boolean): JSONObject = if (done) said("Done.") else refuse("Windows wouldn't make that change.", 409)

    /**
     * Only values the PC itself offers are accepted; anything else is refused.
     */
    private fun changeWindows(body: JSONObject): JSONObject = when {
        // The first key present wins, in this order. For example, a body with both voice and saver
        // changes only voice.
        body.has("startWithWindows") -> {
            // Only when side.startup.program() is non-null can start-with-Windows be changed.
            // Otherwise it is a 409.
            if (side.startup.program() == null) refuse("Only the installed app can start with Windows.", 409)
            changed(side.startup.setStartWithWindows(body.optBoolean("startWithWindows")))
        }
        body.has("voice") -> ui {
            model.store.savePrefs(model.store.prefs.copy(voice = body.optBoolean("voice")))
            said(if (body.optBoolean("voice")) "Voice commands are on." else "Voice commands are off.")
        }
        body.has("saver") -> changed(side.controls.setScreensaver(body.optBoolean("saver")))
        body.has("power") -> {
            val setting = PowerSetting.entries.firstOrNull { it.name == body.optString("power") } ?: refuse("No such setting.")
            // A missing minutes value becomes -1 and is refused unless minuteChoices holds it.
            // pluggedIn chooses which of the two times is set.
            val minutes = body.optInt("minutes", -1)
            if (minutes !in minuteChoices) refuse("No such time.")
            changed(side.controls.setPower(setting, body.optBoolean("pluggedIn"), minutes))
        }
        body.has("sound") -> {
            // The button must match a SoundKey name exactly, including case.
            val key = SoundKey.entries.firstOrNull { it.name == body.optString("sound") } ?: refuse("No such button.")
            side.controls.press(key)
            getOk()
        }
        body.has("resolution") -> tryResolution(body.optString("resolution"))
        // keep true keeps the trial mode. keep false reverts at once and always reports "Gone
        // back.", even if no trial was running.
        body.has("keep") -> if (body.optBoolean("keep")) keepResolution() else { revertResolution(); said("Gone back.") }
        body.has("powerDo") -> {
            // The choice matches a PowerChoice name in any case, so "restart" and "Restart" both
            // work.
            val choice = PowerChoice.entries.firstOrNull { it.name.equals(body.optString("powerDo"), ignoreCase = true) } ?: refuse("No such choice.")
            // run gives an error message, or null on success. model.closeNow runs only after a
            // success.
            side.power.run(choice)?.let { refuse(it, 409) }
            // The app closes unless the PC is only hibernating.
            if (choice != PowerChoice.Hibernate) ui { model.closeNow() }
            said(
                when (choice) {
                    PowerChoice.Restart -> "The PC is restarting."
                    PowerChoice.Shutdown -> "The PC is shutting down."
                    PowerChoice.Hibernate -> "The PC is hibernating."
                },
            )
        }
        body.has("open") -> {
            // Only keys of windowsPages are accepted, and the command sent to Windows comes from
            // that map, not from the body.
            val command = windowsPages[body.optString("open")] ?: refuse("No such page.")
            // openOutside's false result becomes a 409.
            if (!ui { model.openOutside { side.controls.open(command) } }) refuse("Windows couldn't open it.", 409)
            said("Opened on the PC.")
        }
        else -> refuse("Nothing to change.")
    }

    /**
     * The label must be one the screen offers, and a failed tryMode is a 409 with trying and timer
     * unchanged. The reply's seconds is revertAfter divided by 1000, so 15000 gives 15.
     */
    @Synchronized
    internal fun tryResolution(label: String): JSONObject {
        val mode = side.controls.screenModes().firstOrNull { it.label == label } ?: refuse("This screen doesn't offer that size.")
        if (!side.controls.tryMode(mode)) refuse("This screen can't show that one.", 409)
        trying = mode
        timer?.cancel()
        // Goes back by itself unless Keep is pressed in time.
        timer = Timer("resolution-revert", true).also { t ->
            t.schedule(object : TimerTask() {
                // Runs on the timer's daemon thread and takes the same lock through
                // revertResolution.
                override fun run() = revertResolution()
            }, side.revertAfter)
        }
        return JSONObject().put("ok", true).put("seconds", side.revertAfter / 1000)
    }

    @Synchronized
    internal fun keepResolution(): JSONObject {
        // With no trial running, whether because the timer already reverted or nothing was tried,
        // this is a 409.
        val kept: ScreenMode = trying ?: refuse("It has already gone back.", 409)
        timer?.cancel()
        trying = null
        // If Windows won't keep it, go back to the old mode.
        if (!side.controls.keepMode(kept)) {
            side.controls.restoreMode()
            refuse("Windows couldn't keep that size.", 409)
        }
        return said("Resolution kept.")
    }

    /**
     * Cancels first, then returns early when nothing is on trial. A timer that fires after a keep
     * therefore changes nothing. It is public and shares the instance lock.
     */
    @Synchronized
    fun revertResolution() {
        timer?.cancel()
        if (trying == null) return
        trying = null
        side.controls.restoreMode()
    }

    /** The apps the active profile may see, the added ones included. */
    private fun mine(found: List<WindowsApp>) = allowedApps(withExtras(found, model.store.extraApps), model.store.active)

    /**
     * side.apps() runs outside ui. An added app's id is "win:extra:" plus its lowercased path, and
     * the home flag is matched by label, not by id.
     */
    private fun apps(): JSONObject {
        val found = side.apps()
        return ui {
            val unlisted = model.store.unlistedApps
            val added = model.store.extraApps.map { "win:extra:${it.path.lowercase()}" }.toSet()
            JSONObject().put("who", model.store.active?.name ?: JSONObject.NULL).put("apps", array(mine(found)) { a ->
                JSONObject().put("id", a.id).put("name", a.label)
                    .put("listed", a.id !in unlisted).put("added", a.id in added).put("home", a.label in model.store.homeApps)
            })
        }
    }

    private fun changeApps(body: JSONObject): JSONObject {
        val found = side.apps()
        return ui {
            val remove = body.optString("remove")
            if (remove.isNotEmpty()) {
                // The app to remove is found by the same id form that apps() sends. An unknown id
                // is a 404.
                val gone = model.store.extraApps.find { "win:extra:${it.path.lowercase()}" == remove }
                    ?: refuse("No such app.", 404)
                model.store.saveExtraApps(model.store.extraApps - gone)
            } else if (body.has("home")) {
                // Home's "My apps" card lists the chosen apps by name.
                val app = mine(found).find { it.id == body.optString("home") } ?: refuse("No such app.", 404)
                // The label is always removed first and added back only when "on" is true, so it
                // is never listed twice.
                val others = model.store.homeApps - app.label
                model.store.saveHomeApps(if (body.optBoolean("on")) others + app.label else others)
            } else {
                // Only states the page was already showing can be changed, so a request naming an
                // app that is not in this list does nothing rather than hiding one it was never shown.
                val asked = body.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty().toSet()
                // Only ids from mine(found) that were also asked for are kept.
                val ids = mine(found).map { it.id }.filter { it in asked }.toSet()
                // listed true takes the ids out of the unlisted set, and false adds them.
                model.store.saveUnlistedApps(if (body.optBoolean("listed")) model.store.unlistedApps - ids else model.store.unlistedApps + ids)
            }
            getOk()
        }
    }

    /**
     * The saved secret is sent only as hasPassword.
     */
    private fun folders(): JSONObject = ui {
        JSONObject().put("folders", array(model.store.folders) { f ->
            JSONObject().put("name", f.name).put("path", f.path)
                .put("user", f.user).put("hasPassword", f.secret.isNotEmpty())
        })
    }

    private fun changeFolders(body: JSONObject): JSONObject {
        // Removal matches the exact saved path and returns before any of the checks below.
        body.optString("remove").takeIf { it.isNotEmpty() }?.let { path ->
            return ui { model.store.saveFolders(model.store.folders.filterNot { it.path == path }); said("Removed.") }
        }
        // Spaces and surrounding quotes are stripped and the path is cut to 400 characters, so a
        // pasted "D:\Videos" keeps only the path.
        val path = body.optString("path").trim().trim('"').take(400)
        // Relative paths are refused; a network address (\\nas\Films) is whole, though off Windows
        // Java doesn't count it so.
        if (!File(path).isAbsolute && NetworkSignIn.shareOf(path) == null) refuse("Type the whole address, like \\\\nas\\Films or D:\\Videos.")

        val original = body.optString("original")
        // The folder being edited, found by its old path. It is null for a new folder.
        val existing = ui { model.store.folders.find { it.path == original } }

        val user = body.optString("user").trim().take(120)
        val password = body.optString("password").take(120)
        // A password already saved for this same share is kept when the remote was left blank,
        // because the remote is never sent one and so can never type it back.
        val sameShare = existing != null &&
            NetworkSignIn.shareOf(existing.path)?.lowercase() == NetworkSignIn.shareOf(path)?.lowercase()
        // No user means no secret. A typed password is locked and stored. A blank password keeps
        // the old secret only on the same share, compared without case, with the same user. Any
        // other case clears it.
        val secret = when {
            user.isEmpty() -> ""
            password.isNotEmpty() -> Secrets.lock(password)
            // sameShare is true only when existing is non-null, so the !! cannot fail in this
            // branch.
            sameShare && user == existing?.user -> existing!!.secret
            else -> ""
        }
        // The name is cut to 40 characters. A blank name falls back to folderName of the path.
        val made = MediaFolder(
            name = body.optString("name").trim().take(40).ifEmpty { folderName(path) },
            path = path,
            user = user,
            secret = secret,
        )

        // Unless told to save it anyway, check that the folder can be opened first.
        if (!body.optBoolean("anyway")) {
            // connect gives an error message, or null on success. On success the folder must also
            // list, or a general message is used. Either message is a 409.
            val wrong = NetworkSignIn.connect(made)
                ?: if (listFolder(File(made.path)) == null) "Windows couldn't open that folder. Check the address, and the sign-in if it needs one." else null
            if (wrong != null) refuse(wrong, 409)
        }

        return ui {
            // Drops the entry being edited and any entry with the same path in any case, then
            // appends the new one. An edited folder therefore moves to the end and never appears
            // twice.
            model.store.saveFolders(model.store.folders.filterNot { it.path == original || it.path.equals(made.path, true) } + made)
            said("Folder saved.")
        }
    }

    /**
     * Lists each saved site's title and url.
     */
    private fun sites(): JSONObject = ui {
        JSONObject().put("sites", array(model.store.sites) { Sl ->
            JSONObject().put("title", Sl.title).put("url", Sl.url)
        })
    }

    private fun changeSites(body: JSONObject): JSONObject = ui {
        val remove = body.optString("remove")
        if (remove.isNotEmpty()) {
            // Removal matches the exact saved url.
            model.store.saveSites(model.store.sites.filterNot { it.url == remove })
            return@ui said("Deleted.")
        }
        // webAddress gives null for input it does not accept, which is a 400. The input is cut to
        // 500 characters first.
        val url = webAddress(body.optString("url").take(500)) ?: refuse("That doesn't look like a website address.")
        // A blank title falls back to the url's host.
        val title = body.optString("title").trim().take(40).ifEmpty { URI(url).host }
        // A site with the same url is replaced and the new one goes to the end.
        model.store.saveSites(model.store.sites.filterNot { it.url == url } + Site(title, url))
        said("Website saved.")
    }

    /**
     * folder is the resolved location from Recorder.folder. standard is true while the saved
     * setting is blank.
     */
    private fun recordFolder(): JSONObject = ui {
        val saved = model.store.prefs.recordFolder
        JSONObject().put("folder", Recorder.folder(saved).absolutePath).put("standard", saved.isBlank())
    }

    /**
     * An empty folder goes back to the standard one.
     */
    private fun changeRecordFolder(body: JSONObject): JSONObject {
        // Spaces and surrounding quotes are stripped, and the text is cut to 400 characters.
        val folder = body.optString("folder").trim().trim('"').take(400)
        // Checked before it is saved.
        if (folder.isNotEmpty()) {
            // The path must count as absolute to java.io.File. Then canSaveIn must confirm that
            // files can be written there, or it is a 409.
            if (!File(folder).isAbsolute) refuse("Type the whole address, like D:\\Recordings or \\\\nas\\Recordings.")
            if (!canSaveIn(File(folder))) refuse(
                "Files can't be saved there. For a network folder, add it under Network folders with its sign-in first.",
                409,
            )
        }
        return ui {
            // An empty folder is saved as empty, which returns recordings to the standard folder.
            model.store.savePrefs(model.store.prefs.copy(recordFolder = folder))
            said(if (folder.isEmpty()) "Back to the standard folder." else "Recordings will be saved there.")
        }
    }

    /**
     * Recent titles come in the order the store keeps them, with the active profile's name or JSON
     * null.
     */
    private fun games(): JSONObject = ui {
        val st = model.store
        JSONObject()
            .put("who", st.active?.name ?: JSONObject.NULL)
            .put("recent", JSONArray(st.gamePlays.map { g -> g.title }))
    }

    /**
     * Empties the recently played list, then confirms it.
     */
    private fun clearGames(): JSONObject = ui {
        model.store.clearGamePlays()
        said("The recently played list is empty.")
    }
}
