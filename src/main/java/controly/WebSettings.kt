/*
 * Serves the web remote's settings pages as JSON. route picks a reader or a changer by path and by
 * GET or POST. Readers build snapshots of prefs, profiles and choice lists. Changers check the
 * body first and throw WebError through refuse, which ends the request with that status and
 * message. Reads and writes of model.store mostly run inside ui blocks, while the licence, program
 * detection, place search and main PIN check run outside them. A restart, and switching the remote
 * off, are handed to a background thread that sleeps 1.5 s and then queues the work on the Swing
 * event thread, so the reply can go out first.
 */
package controly

import java.io.File
import java.util.Locale
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The web remote's settings pages: profiles, programs, general settings
 *  and the licence, read with GET and changed with POST. */
class WebSettings(
    private val web: WebRemote,
    private val model: AppModel,
    private val places: suspend (String) -> List<PlaceResult>? = WeatherRepository::search
) {
    /**
     * Hands the block to web.ui and returns whatever the block returns, so a reader can build its
     * whole JSON reply inside one call.
     */
    private fun <T> ui(block: () -> T): T = web.ui(block)

    /**
     * The reply shape for a successful change: {"ok": true, "message": ...}.
     */
    private fun said(message: String) = JSONObject().put("ok", true).put("message", message)
    /**
     * Maps each item through row and keeps the list's order in the resulting JSONArray.
     */
    private fun <T> array(list: List<T>, row: (T) -> JSONObject) = JSONArray(list.map(row))
    private fun strings(list: List<String>) = JSONArray(list)
    /**
     * Turns (id, name) pairs into [{"id": ..., "name": ...}] rows.
     */
    private fun pairs(list: List<Pair<String, String>>) =
        array(list) { JSONObject().put("id", it.first).put("name", it.second) }

    /** Turns the request down with this message and HTTP status. */
    private fun refuse(message: String, status: Int = 400): Nothing = throw WebError(status, message)

    /** Handles settings paths; null if this isn't one of them. */
    fun route(path: String, post: Boolean, body: JSONObject): JSONObject? = when (path) {
        "/api/pc/profiles" -> if (post) changeProfiles(body) else profiles()
        "/api/pc/programs" -> if (post) changePrograms(body) else programs()
        "/api/pc/general" -> if (post) changeGeneral(body) else general()
        "/api/pc/licence" -> licence(post, body)
        else -> null
    }

    /** The licence panel, for the web remote, with the buy link. */
    private fun licence(post: Boolean, body: JSONObject): JSONObject {
        val l = Licence.core
        var message = ""
        if (post) {
            // A POST either deactivates, when remove is true, or activates with the sent code.
            // Both calls give null on success or a message, and refuse turns that message into a
            // 400.
            val problem = if (body.optBoolean("remove")) l.deactivate() else l.activate(body.optString("code"))
            if (problem != null) refuse(problem)
            // remove is read again here only to choose which success message to send.
            message = if (body.optBoolean("remove"))
                "Removed. The code can now be used on another device."
            else "Unlocked. Thank you."
        }
        // Only a GET runs checkPurchase. A POST builds its reply straight after activate or
        // deactivate.
        if (!post) l.checkPurchase()
        // lastDay is true only for a Trial state with daysLeft ≤ 1. For example, 1 gives true and
        // 2 gives false. Any other state makes the safe cast null, and the == true turns that into
        // false.
        return JSONObject()
            .put("summary", l.summary())
            .put("licensed", l.licensed)
            .put("message", message)
            .put("buyUrl", l.buyUrl)
            .put("lastDay", (l.state as? LicenceState.Trial)?.let { it.daysLeft <= 1 } == true)
    }

    /** What's installed, for the page to show. */
    private fun programs(): JSONObject {
        // Only the saved RetroArch path is read through ui. The search for the program itself runs
        // outside that block.
        val retro = ui { model.store.prefs.retroArch }
        val restart = ExtraPrograms.vlcNeedsRestart()
        // Only VLC and RetroArch are in this map. Any other ExtraProgram entry finds null here and
        // reports installed false.
        val found = mapOf(
            ExtraProgram.Vlc to Vlc.found,
            ExtraProgram.RetroArch to (RetroArch.find(retro) != null)
        )
        // The restart flag computed above is shown only on the VLC row.
        return JSONObject().put("programs", array(ExtraProgram.entries) { p ->
            JSONObject().put("key", p.key).put("title", p.title).put("why", p.why)
                .put("installed", found[p] == true)
                .put("restart", p == ExtraProgram.Vlc && restart)
        })
    }

    /**
     * Handles one of two requests. A body with restart true restarts the app; otherwise the body's
     * install key names a program to install.
     */
    private fun changePrograms(body: JSONObject): JSONObject {
        if (body.optBoolean("restart")) {
            // Both checks answer 409. The first applies when nothing is pending, the second while
            // any recording or download in Recorder.running is still going.
            if (!ExtraPrograms.vlcNeedsRestart()) refuse("Nothing is waiting for a restart.", 409)
            if (Recorder.running.isNotEmpty())
                refuse("Wait for the recording or download to finish first.", 409)
            // The pause lets the reply leave before startAgain runs on the Swing event thread.
            // runCatching swallows an interrupted sleep, so the restart still goes ahead.
            Thread {
                runCatching { Thread.sleep(1500) }
                SwingUtilities.invokeLater { model.startAgain() }
            }.start()
            return ui { said("Controly TV is restarting.") }
        }
        // A missing install key reads as "" and matches no key, so it is refused with 400 like an
        // unknown one.
        val program = ExtraProgram.entries.firstOrNull { it.key == body.optString("install") }
            ?: refuse("No such program.")
        return ui {
            // message starts empty. If the block passed to openOutside isn't run, the reply holds
            // only the trailing sentence.
            var message = ""
            // The block stores the installer's own message and returns true to openOutside.
            model.openOutside { message = ExtraPrograms.installer.start(program); true }
            said(message + " Someone at the PC needs to answer it.")
        }
    }

    /** Everything the General section shows. */
    private fun general(): JSONObject = ui {
        // The whole snapshot is read inside one ui call, so all values come from the same prefs
        // object.
        val p = model.store.prefs
        JSONObject()
            .put("use24Hour", p.use24Hour)
            .put("weatherPlace", p.weatherPlace)
            .put("livePreview", p.livePreview)
            .put("videoChip", p.videoChip)
            .put("graphicsAcceleration", p.graphicsAcceleration)
            .put("drawnBy", VideoDrawing.drawnBy)
            .put("autoLogout", p.autoLogout)
            .put("introSeconds", p.introSeconds)
            .put("learnSound", model.store.learnSound)
            .put("backgroundPicture", p.backgroundPicture)
            .put("photoFolder", p.photoFolder)
            .put("audioLanguage", p.audioLanguage)
            .put("subtitleLanguage", p.subtitleLanguage)
            .put("languages", array(PlayLanguages.choices) { code ->
                JSONObject().put("code", code)
                    .put("sound", PlayLanguages.soundName(code))
                    .put("subtitles", PlayLanguages.subtitleName(code))
            })
            .put("newsTicker", p.newsTicker)
            .put("newsCountry", p.newsCountry)
            .put("newsFeed", p.newsFeed)
            .put("newsCountries", array(News.choices) { code ->
                JSONObject().put("code", code).put("name", News.name(code, Locale.getDefault().country))
            })
            .put("gamesFolder", p.gamesFolder)
            .put("retroArch", p.retroArch)
            .put("consoles", array(gameSystems) {
                // hiddenConsoles(p.hiddenConsoles) is evaluated again for each console row.
                JSONObject().put("id", it.id).put("name", it.name)
                    .put("shown", it.id !in hiddenConsoles(p.hiddenConsoles))
            })
            .put("webRemote", p.webRemote)
    }

    /** Which games need a system file, and whether it's in place. */
    private fun systemFiles(): JSONArray {
        // When RetroArch can't be found, folder is null and every listed file reports found false.
        val retroArch = RetroArch.find(model.store.prefs.retroArch)
        val folder = retroArch?.let { CoreDownload.systemFolder(it) }
        // Only systems that have an entry in the systemFiles map are listed, which is why getValue
        // can't miss here.
        return array(gameSystems.filter { it.id in systemFiles }) { system ->
            JSONObject().put("name", system.name).put("files", array(systemFiles.getValue(system.id)) { file ->
                JSONObject().put("path", file.path).put("needed", file.needed)
                    .put("found", folder != null && File(folder, file.path).exists())
            })
        }
    }

    /** Everything the General section can change. Only the keys sent are
     *  applied, and the PIN keeps its own form. */
    private fun changeGeneral(body: JSONObject): JSONObject {
        // The action keys are checked in this order: downloadCores, systemFiles, refresh, search
        // and pin. The first one present answers alone, and nothing else in the body is applied.
        if (body.has("downloadCores")) return ui { said(downloadCores(model)) }
        // Only the key's presence matters, not its value. This reply carries no ok field.
        if (body.has("systemFiles")) {
            return JSONObject()
                .put("about", "Some consoles need a system file (BIOS) to play games. " +
                    "Controly doesn't include or download these, as they belong to the console " +
                    "makers. Copy them from a console you own, or buy them where that's offered " +
                    "(Amiga Forever sells Amiga Kickstart files). Keep the names exactly as " +
                    "shown. Where several are listed, the one for your games' region or model is " +
                    "often enough.")
                .put("consoles", systemFiles())
        }
        if (body.has("refresh")) {
            // The button name is compared with the IptvRefresh entry names with case ignored. A
            // missing key reads as "" and is refused.
            val which = IptvRefresh.entries.firstOrNull { it.name.equals(body.optString("refresh"), true) }
                ?: refuse("No such button.")
            // The reply message is the chosen entry's done text.
            return ui { model.refreshIptv(which); said(which.done) }
        }
        if (body.has("search")) {
            // The term is trimmed and cut to 60 characters, so only spaces are refused as empty.
            val term = body.optString("search").trim().take(60)
            if (term.isEmpty()) refuse("Type a town or city.")
            // The search suspends; this request waits for its answer.
            val found = runBlocking { places(term) } ?: refuse("Couldn't search the place list.", 409)
            return JSONObject().put("places", array(found) {
                JSONObject().put("name", it.name).put("description", it.description)
                    .put("latitude", it.latitude).put("longitude", it.longitude)
            })
        }
        // Any request carrying a pin object ends inside this block, either changed or refused.
        body.optJSONObject("pin")?.let { pin ->
            val next = pin.optString("next").trim()
            // After trimming, next must be exactly four digits.
            if (next.length == 4 && next.all { it.isDigit() }) {
                // The current PIN is cut to 20 characters before checking. A non-null answer from
                // checkMainPin is the refusal message, sent with 403.
                val current = pin.optString("current").take(20)
                web.checkMainPin(current)?.let { refuse(it, 403) }
                return ui {
                    model.store.setPin(next)
                    said("PIN changed. This page and any paired phones need signing in again.")
                }
            }
            // Reached when next isn't four digits, whatever current holds.
            refuse("The new PIN must be 4 numbers.")
        }

        // Both folders and the picture are checked before the ui block, so a bad path refuses the
        // request before any pref is saved.
        val photos = changeGeneralFolder(body, "photoFolder")
        val games = changeGeneralFolder(body, "gamesFolder")
        // An absent key gives null and leaves the value alone; "" clears it. Anything else must be
        // an existing file with one of these extensions, compared in lower case, so "sky.PNG"
        // passes when the file exists. Quotes around a pasted path are stripped first.
        val background = if (!body.has("backgroundPicture")) null
            else body.optString("backgroundPicture").trim().trim('"')
            .also { if (it.isNotEmpty() && (!java.io.File(it).isFile
                    || java.io.File(it).extension.lowercase() !in listOf("jpg", "jpeg", "png", "bmp", "webp")))
                refuse("The PC can't find a picture there.", 409) }

        // prefs is rebuilt one field at a time from the sent keys and saved once at the end. Keys
        // that weren't sent keep their stored values.
        return ui {
            var prefs = model.store.prefs
            if (body.has("use24Hour")) prefs = prefs.copy(use24Hour = body.optBoolean("use24Hour"))
            if (body.has("livePreview")) prefs = prefs.copy(livePreview = body.optBoolean("livePreview"))
            if (body.has("videoChip")) prefs = prefs.copy(videoChip = body.optBoolean("videoChip"))
            if (body.has("graphicsAcceleration"))
                prefs = prefs.copy(graphicsAcceleration = body.optBoolean("graphicsAcceleration"))
            if (body.has("autoLogout")) prefs = prefs.copy(autoLogout = body.optBoolean("autoLogout"))
            // introSeconds, the news values, the languages and the weather place are applied with
            // prefs.with and a small JSON object rather than with copy.
            if (body.has("introSeconds")) prefs = prefs.with(JSONObject().put("introSeconds", body.optInt("introSeconds")))
            if (body.has("newsTicker")) prefs = prefs.copy(newsTicker = body.optBoolean("newsTicker"))
            for (name in listOf("newsCountry", "newsFeed"))
                if (body.has(name)) prefs = prefs.with(JSONObject().put(name, body.optString(name)))
            for (name in listOf("audioLanguage", "subtitleLanguage"))
                if (body.has(name)) prefs = prefs.with(JSONObject().put(name, body.optString(name)))
            // optDouble gives NaN for a missing or non-numeric latitude or longitude.
            body.optJSONObject("place")?.let {
                prefs = prefs.with(
                    JSONObject().put("weatherPlace", it.optString("name"))
                        .put("weatherLatitude", it.optDouble("latitude"))
                        .put("weatherLongitude", it.optDouble("longitude")))
            }
            photos?.let { prefs = prefs.copy(photoFolder = it) }
            if (body.has("hiddenConsoles")) // only ids of known consoles are kept
                // Each comma-separated id is kept only if it matches a known console. For example,
                // "a,zzz" saves "a" when only "a" is a known id.
                prefs = prefs.copy(hiddenConsoles = body.optString("hiddenConsoles").split(",")
                    .filter { it in gameSystems.map(GameSystem::id) }.joinToString(","))
            background?.let { prefs = prefs.copy(backgroundPicture = it) }
            // This saves before the games folder is handled. The next step reads model.store.prefs
            // afresh and so sees these changes.
            model.store.savePrefs(prefs)

            // A non-empty games folder goes through changeGamesFolder with the moveGames flag. An
            // empty one clears the field with a second save.
            if (games != null && games.isNotEmpty()) changeGamesFolder(model, File(games), body.optBoolean("moveGames"))
            else if (games != null) model.store.savePrefs(model.store.prefs.copy(gamesFolder = ""))

            // learnSound is stored on the store itself, not in prefs.
            if (body.has("learnSound")) model.store.learnSound = body.optBoolean("learnSound")
            // Only switching the remote off is acted on here. webRemote true in the body changes
            // nothing.
            if (body.has("webRemote") && !body.optBoolean("webRemote")) {
                // Turning the remote off: saved and stopped a moment after
                // this answer goes out.
                Thread {
                    // The pause lets "Saved." reach the page before the remote stops. The thread
                    // is a daemon, so it doesn't keep the JVM alive.
                    runCatching { Thread.sleep(1500) }
                    SwingUtilities.invokeLater {
                        // prefs is read again at this moment, so changes saved during the pause
                        // are kept.
                        model.store.savePrefs(model.store.prefs.copy(webRemote = false))
                        web.stop()
                    }
                }.apply { isDaemon = true }.start()
            }
            said("Saved.")
        }
    }

    /** Every profile and the lists they're built from, for the page to show
     *  and for the profile editor to offer. */
    private fun profiles(): JSONObject = ui {
        // Colours pair avatarHues and avatarHueNames by the same index, so the names list needs an
        // entry for every hue.
        JSONObject()
            .put("avatars", strings(avatars))
            .put("colours", array(avatarHues.indices.toList()) { hue ->
                JSONObject().put("hue", avatarHues[hue]).put("name", avatarHueNames[hue])
            })
            .put("skins", array(skins) { JSONObject().put("id", it.id).put("name", it.name) })
            .put("tabs", pairs(profileTabs))
            .put("settingsParts", pairs(settingsSections))
            .put("ages", array(ageChoices) { JSONObject().put("age", it).put("name", ageLabel(it)) })
            .put("volumes", JSONArray(volumeLimits))
            .put("dailyLimits", JSONArray(dailyLimits))
            .put("widgets", array(HomeWidget.entries) {
                JSONObject().put("id", it.id).put("title", it.title).put("hint", it.hint)
            })
            .put("profiles", array(model.store.profiles) { p ->
                JSONObject().put("id", p.id).put("name", p.name).put("avatar", p.avatar)
                    .put("hue", p.hue).put("admin", p.admin).put("owner", p.owner)
                    .put("tabs", strings(p.tabs)).put("hiddenTabs", strings(p.hiddenTabs))
                    .put("settingsTabs", strings(p.settingsTabs))
                    .put("allApps", p.allApps).put("apps", strings(p.apps))
                    .put("maxVolume", p.maxVolume)
                    .put("skin", p.skin).put("maxAge", p.maxAge).put("dailyMinutes", p.dailyMinutes)
                    .put("scheduleOn", p.scheduleOn).put("fromMinutes", p.fromMinutes).put("toMinutes", p.toMinutes)
                    .put("canSearch", p.canSearch).put("canLights", p.canLights)
                    .put("homeLayout", strings(p.homeLayout))
                    .put("hasPin", p.pinHash.isNotEmpty()).put("askPin", p.askPin)
                    // Only whether there is a calendar, never its address.
                    .put("hasCalendar", getCalendarUrl(p).isNotEmpty())
                    .put("icloudUser", p.icloudUser)
                    // Only whether a password is stored, never the password.
                    .put("hasICloud", p.icloudPassword.isNotEmpty())
            })
    }

    /** Preview, delete or save a profile: any one request does just one of
     *  those. */
    private fun changeProfiles(body: JSONObject): JSONObject = ui {
        // all is read once at the start. Preview, delete and save are tried in that order, and the
        // first one found returns.
        val all = model.store.profiles

        // Show the profile's welcome on the PC's screen.
        body.optString("preview").takeIf(String::isNotEmpty)?.let { id ->
            val p = all.firstOrNull { it.id == id } ?: refuse("No such profile.", 404)
            model.wake()
            // The birthday flag comes from the body and defaults to false.
            model.welcome = WelcomeRequest(p, body.optBoolean("birthday"))
            return@ui said("Showing on the PC's screen.")
        }

        // Deleting one.
        body.optString("delete").takeIf(String::isNotEmpty)?.let { id ->
            val p = all.firstOrNull { it.id == id } ?: refuse("No such profile.", 404)
            // The owner can't be deleted; the request answers 409.
            if (p.owner) refuse("The main admin can't be deleted.", 409)
            // The remaining profiles pass through normalizeProfiles before they are saved.
            model.store.saveProfiles(normalizeProfiles(all.filterNot { it.id == id }))
            // Deleting the signed-in profile also signs out.
            if (model.store.activeId == id) model.signIn(null)
            return@ui said("Deleted.")
        }

        // Saving one. No id is a new profile: the default adult when there
        // are none yet, otherwise a blank one.
        val v = body.optJSONObject("save") ?: refuse("Nothing to save.")
        val id = v.optString("id")
        val current = all.firstOrNull { it.id == id }
        // A non-empty id that matches no profile answers 404 rather than creating a profile.
        if (id.isNotEmpty() && current == null) refuse("No such profile.", 404)
        val base = current
            ?: if (all.isEmpty()) defaultAdult()
            else Profile(newId(), "", avatars.first(), avatarHues.first(), false, listOf("Apps"))
        // The name defaults to the base name when the key is absent. It is trimmed and cut to 20
        // characters, so a new blank profile must be sent a name.
        val name = v.optString("name", base.name).trim().take(20)
            .ifEmpty { refuse("Give the profile a name.") }
        // Ownership, once held, is never dropped here. Gaining it needs makeOwner and an admin
        // value, defaulting to base.admin, that are both true, because && binds before ||.
        val owner = base.owner || v.optBoolean("makeOwner") && v.optBoolean("admin", base.admin)
        // An owner is always an admin.
        val admin = owner || v.optBoolean("admin", base.admin)
        // The profile's own PIN: four digits, or blank to go on without one.
        val pin = v.optString("newPin").trim()
            .takeIf { it.isEmpty() || it.length == 4 && it.all(Char::isDigit) }
            ?: refuse("A profile PIN is 4 numbers.")
        // Each value that isn't in its allowed list falls back to the base value. For admins,
        // maxAge is forced to 99, dailyMinutes to 0 and scheduleOn to false. Times must be 0 to
        // 1439 minutes, so 1440 keeps the base value.
        val light = base.copy(
            name = name,
            avatar = v.optString("avatar", base.avatar).takeIf { it in avatars } ?: base.avatar,
            hue = v.optInt("hue", base.hue).takeIf { it in avatarHues } ?: base.hue,
            skin = v.optString("skin", base.skin).takeIf { it.isEmpty() || it in skins.map(SkinDef::id) } ?: base.skin,
            owner = owner,
            admin = admin,
            tabs = listFromAsked(v, "tabs", base.tabs, (if (admin) adultTabs else profileTabs).map { it.first }),
            hiddenTabs = listFromAsked(v, "hiddenTabs", base.hiddenTabs, profileTabs.map { it.first }),
            settingsTabs = listFromAsked(v, "settingsTabs", base.settingsTabs, settingsSections.map { it.first }),
            apps = listFromAsked(v, "apps", base.apps),
            allApps = owner || admin && v.optBoolean("allApps", base.allApps),
            maxVolume = v.optInt("maxVolume", base.maxVolume).takeIf { it in volumeLimits } ?: base.maxVolume,
            maxAge = if (admin) 99 else v.optInt("maxAge", base.maxAge).takeIf { it in ageChoices } ?: base.maxAge,
            dailyMinutes = if (admin) 0 else v.optInt("dailyMinutes", base.dailyMinutes)
                .takeIf { it in dailyLimits } ?: base.dailyMinutes,
            scheduleOn = !admin && v.optBoolean("scheduleOn", base.scheduleOn),
            fromMinutes = v.optInt("fromMinutes", base.fromMinutes).takeIf { it in 0 until 24 * 60 } ?: base.fromMinutes,
            toMinutes = v.optInt("toMinutes", base.toMinutes).takeIf { it in 0 until 24 * 60 } ?: base.toMinutes,
            canSearch = v.optBoolean("canSearch", base.canSearch),
            canLights = owner || v.optBoolean("canLights", base.canLights),
            homeLayout = listFromAsked(v, "homeLayout", base.homeLayout, HomeWidget.entries.map(HomeWidget::id)),
            pinHash = when {
                // The profile's own PIN hash is cleared for an owner, for useMainPin and for any
                // non-admin, so a non-admin's newPin is never stored. askPin is forced on for
                // every non-admin.
                owner || v.optBoolean("useMainPin") || !admin -> ""
                pin.isNotEmpty() -> makeProfilePin(pin)
                else -> base.pinHash
            },
            askPin = !admin && !owner || v.optBoolean("askPin", base.askPin)
        )
        // A calendar address, if one was sent; refused when it holds no link.
        val cal = v.optString("calendar").trim().take(5000).takeIf { it.isNotEmpty() }?.let {
            // The address is trimmed and cut to 5000 characters. If cleanCalendarLinks leaves
            // nothing, the request answers 400.
            cleanCalendarLinks(it).ifEmpty { refuse("That isn't a calendar address. It starts webcal:// or https://.") }
        }
        // forgetCalendar is applied after any new address, so it wins when both are sent.
        val withCal = (if (cal != null) withCalendarUrl(light, cal) else light)
            .let { if (v.optBoolean("forgetCalendar")) withCalendarUrl(it, "") else it }
        val saved = withCal.let { p ->
            if (v.has("icloudUser")) {
                // iCloud details change only when icloudUser is sent. A blank user clears the
                // password, and a blank password keeps the stored one.
                val user = v.optString("icloudUser").trim()
                // Blank means no account; a blank password in an account means keep the one there.
                p.withICloud(user, if (user.isEmpty()) "" else
                    v.optString("icloudPassword").ifBlank { p.icloudPassword })
            } else p
        }
        // applyProfile works on a fresh read of the profiles, not on the earlier snapshot all.
        model.store.saveProfiles(applyProfile(model.store.profiles, saved))
        said("Saved.")
    }

    /** A folder field: `null` when the request doesn't mention it, `""` to
     *  clear it, or a folder that has to exist on this PC. */
    private fun changeGeneralFolder(body: JSONObject, name: String): String? {
        if (!body.has(name)) return null
        // Surrounding spaces and quotes are stripped, so a pasted quoted path still matches.
        val path = body.optString(name).trim().trim('"')
        // "" is allowed through so the caller can clear the field. Anything else must be an
        // existing directory or the request answers 409.
        if (path.isNotEmpty() && !java.io.File(path).isDirectory)
            refuse("The PC can't find that folder.", 409)
        return path
    }

    /** A list from the request, kept to the allowed values, without repeats
     *  and at most 300 long; the current list when none was sent. */
    private fun listFromAsked(v: JSONObject, key: String, current: List<String>, allowed: List<String>? = null): List<String> =
        v.optJSONArray(key)?.let { array ->
            (0 until array.length()).map(array::optString)
                .filter { allowed == null || it in allowed }.distinct().take(300)
        } ?: current
}
