package controly

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Maps the remote's API paths to actions on the model. Model access goes through ui, while
 * network, file and waiting work stays on the request thread.
 */
class WebRemote(
    private val model: AppModel,
    private val player: () -> Player?,
    private val pc: WebPc,
    private val free: WebFree,
    private val sessions: ConcurrentHashMap<String, Session>,
    private var press: (String) -> Unit,
) {
    companion object {
        val REMOTE_KEYS: Set<String> = remoteKeys

        fun isHomeAddress(address: InetAddress): Boolean {
            if (!address.isLoopbackAddress && !address.isSiteLocalAddress && !address.isLinkLocalAddress) {
                // IPv6 unique local addresses (fc00::/7) count as home too.
                val bytes = address.address
                // Reached only for addresses that are not loopback, site-local or link-local. The
                // mask drops the low bit of the first byte, so both the fc and fd prefixes pass:
                // 0xfd and 0xfe gives 0xfc. An IPv4 address has 4 bytes and never passes here, so
                // any public IPv4 address returns false.
                return bytes.size == 16 && (bytes[0].toInt() and 0xfe) == 0xfc
            }
            return true
        }
    }

    /** Runs on a background thread - never call the model from it without [ui]. */
    private fun route(path: String, post: Boolean, body: JSONObject, query: Map<String, String>): JSONObject {

        // Every model read is inside ui, because route runs on a background thread.
        fun getState(): JSONObject = ui {
            val item = model.watching
            val screen = player()
            JSONObject()
                .put("who", model.store.active?.name ?: JSONObject.NULL)
                .put("section", model.section.title)
                .put("watching", item?.title ?: JSONObject.NULL)
                .put("live", item is Watching.Channel)
                .put("volume", model.allowedVolume)
                .put("station", screen?.station?.name ?: JSONObject.NULL)
                .put("recording", Recorder.running.size)
                .put("sleep", if (model.sleep.endsAt == 0L) "" else model.sleep.leftText())
                .put("tabs", org.json.JSONArray(
                    Section.entries.filterNot { it == Section.Settings }
                        .filter { model.canOpen(it) }
                        .map { it.title },
                ))
                .put("profiles", array(model.store.profiles) { profile ->
                    JSONObject()
                        .put("id", profile.id)
                        .put("name", profile.name)
                        .put("avatar", profile.avatar)
                        .put("kid", profile.isKid)
                        .put("locked", profile.hasPin)
                        .put("needsPin", !canSee(profile, model.rules))
                })
        }

        // The first matching branch wins. A path with separate GET and POST branches relies on the
        // post check in each one. Branches without a post check answer both methods. Paths matched
        // by nothing here go to pc, then to free, and the caller gets 404 only when both return
        // null.
        return when {
            path == "/api/logout" && post -> {
                // This clears every session, so all remotes are signed out, not only the caller.
                sessions.clear()
                ok
            }
            path == "/api/state" -> getState()
            path == "/api/signin" && post -> ui {
                model.wake()
                // A missing or empty id signs in with null. greet runs only when a profile came
                // back.
                val who = body.optString("id")
                    .takeIf { it.isNotEmpty() }?.let { profile(it) }
                model.signIn(who)
                who?.let { model.greet(it) }
                ok
            }
            path == "/api/open" && post -> ui {
                val tab = Section.entries.firstOrNull {
                    // Settings is never reachable here. Asking for it gets the same 404 as an
                    // unknown tab.
                    it.title == body.optString("tab") && it != Section.Settings
                } ?: throw WebError(404, "No such tab.")
                // This check runs before popups and watching are cleared, so if it throws, the
                // screen stays as it was.
                needSomeone(tab)
                model.popups.clear()
                model.watching = null
                model.open(tab)
                ok
            }
            path == "/api/pointer" && post -> pointer(body)
            path == "/api/key" && post -> ui {
                val key = body.optString("key")
                if (key !in REMOTE_KEYS) throw WebError(400, "No such button.")
                when {
                    // While the screen is covered, a key only wakes it and the key itself is
                    // dropped, so the first press never navigates. lastInput is still updated
                    // below.
                    model.covered -> model.wake()
                    key == "back" -> model.back()
                    else -> press(key)
                }
                model.lastInput = System.currentTimeMillis()
                ok
            }
            path == "/api/player" && post -> ui {
                val item = model.watching
                val screen = player()
                // A missing or unknown action reaches the else branch and gets 400. Pause and skip
                // act only on a Video, and channel steps only on a Channel; otherwise the request
                // still returns ok. Both skips use skipSeconds, so 15 gives -15000 and +15000 ms.
                when (body.optString("do")) {
                    "pause" -> if (item is Watching.Video) screen?.togglePause()
                    "back10" -> if (item is Watching.Video) screen?.skip(
                        -model.store.prefs.skipSeconds * 1000L,
                    )
                    "on30" -> if (item is Watching.Video) screen?.skip(
                        model.store.prefs.skipSeconds * 1000L,
                    )
                    "louder", "quieter" -> {
                        // The requested volume moves 5 from model.volume. Both the video and radio
                        // outputs then receive allowedVolume, which may differ from the requested
                        // value.
                        model.changeVolume(
                            model.volume + if (body.optString("do") == "louder") 5 else -5,
                        )
                        screen?.setVolume(model.allowedVolume)
                        screen?.setRadioVolume(model.allowedVolume)
                    }
                    "channelUp" -> if (item is Watching.Channel) {
                        model.watching = item.step(1)
                    }
                    "channelDown" -> if (item is Watching.Channel) {
                        model.watching = item.step(-1)
                    }
                    "fullscreen" -> model.fullScreen = !model.fullScreen
                    "stop" -> {
                        // Stop ends the handover, the current item and the radio together,
                        // whichever of them is running.
                        model.handover?.close()
                        model.watching = null
                        model.stopRadio()
                    }
                    else -> throw WebError(400, "No such button.")
                }
                ok
            }

            path == "/api/sleep" && post -> ui {
                val minutes = body.optInt("minutes")
                // optInt gives 0 when minutes is missing, so an empty request cancels the timer.
                // Any other value must be in sleepChoices.
                if (minutes == 0) {
                    model.sleep.cancel()
                } else {
                    if (minutes !in sleepChoices) throw WebError(400, "No such time.")
                    model.sleep.start(minutes)
                }
                said(
                    if (minutes == 0) "Sleep timer off."
                    else "Everything will stop in $minutes minutes.",
                )
            }

            path == "/api/remind" && post -> ui {
                val item = IptvProgramme(
                    body.optString("title").take(160),
                    body.optLong("start"),
                    body.optLong("end"),
                    "",
                )
                // The text returned by Reminders.toggle is spoken back. The programme is built
                // with an empty description and a title cut to 160 characters.
                said(
                    Reminders.toggle(
                        model.store,
                        IptvChannel(
                            idOf(body.optString("channel")),
                            0,
                            body.optString("channelName").take(120),
                        ),
                        item,
                    ),
                )
            }

            path == "/api/events" && post -> ui {
                val remove = body.optString("remove")
                if (remove.isNotEmpty()) {
                    // An id that matches nothing still saves an unchanged list and answers
                    // "Saved."
                    model.store.saveEvents(model.store.events.filterNot { it.id == remove })
                } else {
                    val name = body.optString("name").trim().take(40)
                    // The date is checked before the name, so a request wrong in both reports the
                    // date.
                    val date = Countdowns.readDate(body.optString("date"))
                        ?: throw WebError(400, "Type the date like 25/12/2026.")
                    if (name.isEmpty()) throw WebError(400, "Give the event a name.")
                    model.store.saveEvents(
                        model.store.events + FamilyEvent(
                            java.util.UUID.randomUUID().toString(),
                            name,
                            date,
                            body.optBoolean("yearly"),
                            "\uD83C\uDF89",
                        ),
                    )
                }
                said("Saved.")
            }

            path == "/api/categories" && !post -> {
                val kind = IptvKind.entries.firstOrNull { it.name == query["kind"] }
                    ?: throw WebError(400, "Which categories?")
                // The client is read on the UI thread, then categories are fetched on
                // Dispatchers.IO outside it, so a slow server does not stall the UI. The hidden
                // set is read in a second ui block once the list is back.
                val client = ui { model.client }
                val all = try {
                    runBlocking {
                        withContext(Dispatchers.IO) { client.categories(kind) }
                    }
                } catch (caught: IptvException) {
                    // An IptvException becomes 409 carrying its own message, or a fixed message
                    // when that is null.
                    throw WebError(409, caught.message ?: "The categories couldn't be loaded.")
                }
                ui {
                    // A kind with no hidden entry shows every category.
                    val off = model.store.hidden[kind] ?: emptySet()
                    JSONObject().put("categories", array(all) { category ->
                        JSONObject()
                            .put("id", category.id).put("name", category.name)
                            .put("shown", category.id !in off)
                    })
                }
            }

            path == "/api/categories" && post -> ui {
                val kind = IptvKind.entries.firstOrNull { it.name == body.optString("kind") }
                    ?: throw WebError(400, "Which categories?")
                // Ids that are not 1 to 40 letters, digits, underscores or hyphens are dropped
                // silently, and at most 3000 are kept. A missing ids array gives an empty list,
                // which still reaches showCategories.
                val off = body.optJSONArray("ids")?.let { array ->
                    (0 until array.length()).map { array.optString(it) }
                        .filter { categoryId -> categoryId.matches(Regex("[A-Za-z0-9_-]{1,40}")) }
                        .take(3000)
                } ?: emptyList()
                showCategories(model.store, kind, off, body.optBoolean("show"))
                ok
            }

            path == "/api/lists" -> ui {
                needSomeone(Section.LiveTv)
                JSONObject()
                    .put("favourites", array(model.store.favourites) { it.json() })
                    .put("watchlist", array(model.store.watchlist) { it.json() })
            }

            path == "/api/search" -> {
                // The term is trimmed and cut to 80 characters before the length check, so one
                // letter with spaces around it is still refused.
                val term = query["q"].orEmpty().trim().take(80)
                if (term.length < 2) throw WebError(400, "Type at least two letters.")
                // This thread blocks until searchOnMain finishes on Dispatchers.Main.
                val found = runBlocking { withContext(Dispatchers.Main) { searchOnMain(term) } }
                // At most 80 results are returned. The breadcrumb joins the non-blank group and
                // season with " - ", giving for example "Drama - Season 2". A result with neither
                // gets an empty string.
                JSONObject().put(
                    "results",
                    array(found.take(80)) { result ->
                        JSONObject()
                            .put("kind", result.kind.name)
                            .put("id", result.id)
                            .put("name", result.name)
                            .put("extension", result.extension)
                            .put(
                                "breadcrumb",
                                listOf(result.group, result.season)
                                    .filter { it.isNotBlank() }.joinToString(" - "),
                            )
                            .put(
                                "section",
                                if (result.kind == IptvKind.Live) "Live TV" else "Movies & Series",
                            )
                            .put(
                                "screenshot",
                                JSONObject.NULL,
                            )
                    },
                )
            }

            path == "/api/play" && post -> ui {
                val kind = IptvKind.entries.firstOrNull { it.name == body.optString("kind") }
                    ?: throw WebError(400, "What should play?")
                play(
                    kind,
                    idOf(body.optString("id")),
                    body.optString("name").take(160),
                    body.optString("extension"),
                )
                ok
            }
            path == "/api/guide" -> {
                val id = idOf(query["channel"].orEmpty())
                val client = ui {
                    needSomeone(Section.LiveTv)
                    model.client
                }
                // Programmes are fetched outside ui. needSomeone already ran in the block above,
                // so if it throws, no fetch is made.
                val programmes = runBlocking { programmesFor(client, id) }
                // This is seconds since the epoch, matching start and end. Ended programmes are
                // dropped and the next 24 are kept. The now flag is true when start <= now < end,
                // so a programme ending exactly now is already gone.
                val now = System.currentTimeMillis() / 1000
                ui {
                    JSONObject().put(
                        "programmes",
                        array(programmes.filter { it.end > now }.take(24)) { item ->
                            JSONObject()
                                .put("title", item.title)
                                .put("description", item.description)
                                .put("start", item.start)
                                .put("end", item.end)
                                .put("now", item.start <= now && now < item.end)
                                .put(
                                    "scheduled",
                                    model.store.scheduled.any {
                                        // A guide entry is marked scheduled when a job has the
                                        // same channel id and the same start time.
                                        it.channelId == id && it.start == item.start
                                    },
                                )
                        },
                    )
                }
            }

            path == "/api/record" && post -> ui {
                val channel = IptvChannel(
                    idOf(body.optString("channel")),
                    0,
                    body.optString("channelName").take(120),
                )
                val item = IptvProgramme(
                    body.optString("title").take(160),
                    body.optLong("start"),
                    body.optLong("end"),
                    "",
                )
                // Start and end are in seconds, so the cap is 43,200 seconds, or 12 hours. A zero
                // or negative length is also refused. When start and end are both missing they
                // read as 0 and fail here.
                if (item.end <= item.start || item.end - item.start > 12 * 3600L) {
                    throw WebError(400, "That isn't a programme.")
                }
                // The series path gets the guide for this channel, or an empty list when none is
                // loaded.
                val message = if (body.optBoolean("series")) {
                    Schedule.series(
                        model.store,
                        channel,
                        item,
                        model.library.guide[channel.id].orEmpty(),
                    )
                } else {
                    Schedule.toggle(model.store, channel, item)
                }
                said(message)
            }

            path == "/api/recordings" -> {
                val folder = ui { model.store.prefs.recordFolder }
                val saved = savedRecordings(folder)
                ui {
                    // Files the recorder is still writing are listed under running. They are left
                    // out of saved so the same file is not shown twice.
                    val saving = Recorder.running.map { job -> job.file }.toSet()
                    // The "s:" prefix for scheduled jobs and "f:" for files keep ids from both
                    // lists distinct within the one response.
                    JSONObject()
                        .put("coming", array(model.store.scheduled) { job ->
                            JSONObject().put("id", "s:${job.id}")
                                .put("channel", job.channelName)
                                .put("title", job.title)
                                .put("start", job.start)
                                .put("end", job.end)
                                .put("active", false)
                        })
                        .put("running", array(Recorder.running) { job ->
                            JSONObject().put("id", job.id).put("channel", job.channel)
                                .put("title", job.title)
                                .put("bytes", job.file.length())
                                .put("active", true)
                        })
                        .put("saved", array(saved.filter {
                            it !in saving
                        }.take(200)) { file ->
                            JSONObject()
                                .put("id", "f:${file.name}")
                                .put("channel", file.nameWithoutExtension)
                                .put("title", file.name)
                                .put("bytes", file.length())
                                .put("started", file.lastModified())
                                .put("active", false)
                        })
                }
            }

            path == "/api/recordings/all" -> {
                val folder = ui { model.store.prefs.recordFolder }
                val saved = savedRecordings(folder)
                ui { recordingsJson(model.store, saved) }
            }

            path == "/api/recordings/remove" && post -> {
                val folder = ui { model.store.prefs.recordFolder }
                val saved = savedRecordings(folder)
                val problem = ui {
                    removeRecording(
                        model.store, saved, body.optString("id"),
                        body.optBoolean("whole"),
                    )
                }
                // A non-null problem from removeRecording becomes 409; null means the removal went
                // through.
                if (problem != null) throw WebError(409, problem)
                ok
            }

            path == "/api/recordings/cancel" && post -> ui {
                Schedule.remove(model.store, "s:" + body.optString("id"))
                ok
            }
            path == "/api/recordings/stop" && post -> ui {
                // An unknown id does nothing and still returns ok.
                Recorder.running.firstOrNull { it.id == body.optString("id") }?.stop()
                ok
            }
            path == "/api/recordings/delete" && post -> {
                val folder = ui { model.store.prefs.recordFolder }
                // The lookup is by exact name among savedRecordings, so only a file from that
                // folder listing can be chosen.
                val file = savedRecordings(folder).firstOrNull {
                    it.name == body.optString("name")
                } ?: throw WebError(404, "That recording isn't there.")
                // Only files the recorder named itself may be deleted from here.
                if (!Recorder.isOwnName(file.name)) {
                    throw WebError(403, "Controly TV didn't save that file, so delete it on the PC.")
                }
                // File.delete reports failure by returning false. That result is turned into 409
                // so the caller learns the file stayed.
                if (!file.delete()) throw WebError(409, "It couldn't be deleted. Is it still playing or being saved?")
                ok
            }

            path == "/api/radio" -> ui {
                JSONObject().put(
                    "stations",
                    array(model.store.radioFavourites) { station ->
                        JSONObject().put("name", station.name)
                            .put("url", station.url).put("logo", station.logo.ifEmpty { JSONObject.NULL })
                    },
                )
            }
            path == "/api/radio/play" && post -> ui {
                needSomeone(Section.Radio)
                // Only favourites can be played, matched by exact url.
                val station = model.store.radioFavourites
                    .firstOrNull { it.url == body.optString("url") }
                    ?: throw WebError(404, "That station isn't in your favourites.")
                model.watching = null
                (player() ?: throw WebError(409, "Install VLC on the PC to play radio."))
                    .playRadio(station, model.allowedVolume)
                ok
            }

            path == "/api/playerlight" && !post -> ui {
                val skins = pcPlayerLights(model.store)
                val options = PlayerLight.choices(skins)
                JSONObject()
                    .put("choice", PlayerLight.chosen(model.store.playerLight, skins) ?: "")
                    .put("options", org.json.JSONArray(options.map {
                        JSONObject().put("id", it.id).put("name", it.name)
                    }))
            }

            path == "/api/playerlight" && post -> ui {
                val asked = body.optString("choice")
                val options = PlayerLight.choices(pcPlayerLights(model.store))
                // Only ids from the current choices list are stored.
                if (options.none { it.id == asked }) throw WebError(404, "No such light.")
                model.store.playerLight = asked
                JSONObject().put("ok", true).put("message", "Saved.")
            }

            path == "/api/cinema" && !post -> ui {
                val choice = model.store.cinema
                choice.toJson().put("options", org.json.JSONArray(
                    CinemaChoice.dimmable(pcPlayerLights(model.store)).map {
                        JSONObject().put("id", it.id).put("name", it.name)
                    },
                ))
            }

            path == "/api/cinema/test" && post -> {
                // Waits up to 25 seconds for the lights to answer.
                val done = java.util.concurrent.CountDownLatch(1)
                // This message is kept if no answer arrives within the wait below. The callback
                // overwrites it with the outcome.
                var message = "The lights are taking too long to answer."
                // Only the start of the test runs on the UI thread. The wait happens on this
                // request's thread, so the UI is not held for up to 25 seconds.
                ui {
                    CinemaPc.tryIt(model) { outcome ->
                        message = outcome
                        done.countDown()
                    }
                }
                // The result of await is ignored. After 25 seconds the reply goes out with
                // whatever message is set, and ok is true either way.
                done.await(25, java.util.concurrent.TimeUnit.SECONDS)
                JSONObject().put("ok", true).put("message", message)
            }

            path == "/api/cinema" && post -> ui {
                model.store.cinema = CinemaChoice.from(body)
                JSONObject().put("ok", true).put("message", "Saved.")
            }

            path == "/api/lights" -> {
                val setup = ui { model.store.tapo }
                JSONObject().put(
                    "lights",
                    org.json.JSONArray(setup.devices.map { device ->
                        val out = JSONObject().put("id", device.id).put("name", device.name)
                        // Each light is asked in turn, outside ui. A failure goes into that
                        // light's entry as error instead of failing the whole list.
                        try {
                            val state = Tapo.state(device.host, setup.email, setup.password)
                            out.put("on", state.on).put("brightness", state.brightness)
                        } catch (caught: Exception) {
                            out.put("error", Tapo.describe(caught))
                        }
                    }),
                )
            }

            path == "/api/lights/set" && post -> {
                val setup = ui { model.store.tapo }
                val device = setup.devices.firstOrNull { it.id == body.optString("id") }
                    ?: throw WebError(404, "No such light.")
                try {
                    // on and brightness are passed only when present in the body. A null leaves
                    // that setting out of the call.
                    Tapo.set(
                        device.host, setup.email, setup.password,
                        if (body.has("on")) body.optBoolean("on") else null,
                        if (body.has("brightness")) body.optInt("brightness") else null,
                    )
                } catch (caught: Exception) {
                    throw WebError(409, Tapo.describe(caught))
                }
                ok
            }

            path == "/api/movienight" && !post -> ui { movieNightJson() }
            path == "/api/movienight" && post -> ui {
                val night = model.movieNight
                when (body.optString("do")) {
                    "new" -> {
                        // Candidates come from every library group whose key starts with "Movies".
                        val films = model.library.items
                            .filterKeys { it.startsWith("Movies") }.values.flatten()
                            .map {
                                Favourite(
                                    IptvKind.Movies, it.id, it.name,
                                    it.poster, it.extension,
                                )
                            }
                        night.start(model.store.everyonesSaved(), films)
                        // Fetch ratings for the candidates in the background.
                        if (model.maxAge < 99) {
                            val client = model.client
                            val wanted = night.candidates.map { it.id to it.name }
                            thread { runBlocking { client.ensureRatings(wanted) } }
                        }
                        movieNightJson()
                    }
                    "vote" -> {
                        night.vote(body.optString("key"))
                        movieNightJson()
                    }
                    "winner" -> {
                        needSomeone(Section.LiveTv)
                        val allowed = night.candidates
                            .filter { Ratings.allowed(it.name, false, model.maxAge) }
                        val film = night.winner(allowed)
                            ?: throw WebError(409, "There are no films to choose from.")
                        play(IptvKind.Movies, film.id, film.name, film.extension)
                        movieNightJson()
                    }
                    else -> throw WebError(400, "No such button.")
                }
            }

            // The whole family's world in one trip.
            path == "/api/family" && !post -> ui {
                JSONObject()
                    .put("rewards", getRewardText(model.store))
                    .put("events", array(model.store.events) { event ->
                        JSONObject()
                            .put("id", event.id)
                            .put("name", event.name)
                            .put("date", Countdowns.isoDate(event.date))
                            .put("recurring", event.recurring)
                            .put(
                                "days",
                                Countdowns.days(event, Countdowns.todayUtc()),
                            )
                    })
                    .put("people", array(model.store.profiles) { who ->
                        JSONObject()
                            .put("id", who.id)
                            .put("name", who.name)
                            .put("avatar", who.avatar)
                            .put("kid", who.isKid)
                            .put("birthday", who.birthDate)
                            .put("age", Countdowns.ageNow(who.birthDate)
                                ?.takeIf { year -> year in 0..120 } ?: JSONObject.NULL)
                            .put(
                                "nextBirthday",
                                Countdowns.nextBirthday(who.birthDate, Countdowns.todayUtc())
                                    ?: JSONObject.NULL,
                            )
                            .put("stars", who.stars)
                            .put("chores", array(Chores.ordered(who.chores)) { chore ->
                                JSONObject()
                                    .put("name", chore.name)
                                    .put("done", Chores.done(chore))
                                    .put("streak", chore.best)
                                    .put("today", Chores.onToday(chore))
                            })
                            .put("words", array(who.words) { word ->
                                JSONObject().put("word", word.word)
                                    .put("correct", word.correct)
                                    .put("total", word.total)
                            })
                    })
            }

            path == "/api/family/person" && post -> ui {
                val who = profile(body.optString("id"))
                if (body.has("birthday")) {
                    val text = body.optString("birthday").trim()
                    // Blank text clears the birthday to an empty string. Any other text must
                    // parse, or nothing is saved.
                    val date = if (text.isEmpty()) "" else Countdowns.readDate(text)
                        ?: throw WebError(400, "Type the birthday like 25/12/2015.")
                    model.store.saveProfiles(
                        model.store.profiles.map {
                            if (it.id == who.id) it.withBirthDate(date) else it
                        },
                    )
                }
                // Each field changes only when its key is present. Chores are split on commas;
                // words are split on commas, semicolons or spaces.
                if (body.has("chores")) setChoreTexts(
                    model.store, who.id, body.optString("chores").split(','),
                )
                if (body.has("words")) LearnStore.setWords(
                    model.store, who.id, body.optString("words").split(',', ';', ' '),
                )
                if (body.has("stars")) setStars(model.store, who.id, body.optInt("stars"))
                said("Saved.")
            }

            path == "/api/family/rewards" && post -> ui {
                setRewardText(model.store, body.optString("rewards").take(700))
                said("Saved.")
            }

            path == "/api/settings" && !post -> ui {
                val prefs = model.store.prefs
                // Secrets are not returned. hasPassword and hasKey only say whether one is saved.
                JSONObject()
                    .put("iptv", JSONObject()
                        .put("server", model.store.iptv.server)
                        .put("username", model.store.iptv.username)
                        .put("hasPassword", model.store.iptv.password.isNotEmpty()))
                    .put("ai", JSONObject()
                        .put("provider", prefs.aiProvider)
                        .put("hasKey", model.store.aiKey().isNotEmpty())
                        .put("speak", prefs.aiSpeak)
                        .put("pin", prefs.aiRequirePin)
                        .put("providers", array(AiProvider.entries) { who ->
                            JSONObject().put("id", who.name).put("name", who.label)
                        }))
                    .put("theme", prefs.skin)
                    .put("themes", array(skins) { JSONObject().put("id", it.id).put("name", it.name) })
                    .put("bedtime", JSONObject().put("on", prefs.bedtimeEnabled)
                        .put("from", prefs.bedtimeStartMinutes)
                        .put("to", prefs.bedtimeEndMinutes))
                    .put("recordMinutes", prefs.recordMinutes)
                    .put("saverMinutes", prefs.saverMinutes)
                    .put("games", JSONObject().put("fullScreen", prefs.gameFullScreen)
                        .put("options", array(retroOptions) { option ->
                            JSONObject().put("id", option.id).put("name", option.name)
                                .put("blurb", option.blurb)
                                .put("choices", org.json.JSONArray(
                                    option.choices.map { JSONObject().put("id", it.first).put("name", it.second) },
                                ))
                                .put("selected", option.read(prefs))
                        }))
                    .put("tapo", JSONObject()
                        .put("email", model.store.tapo.email)
                        .put("hasPassword", model.store.tapo.password.isNotEmpty())
                        .put("lights", array(model.store.tapo.devices) { device ->
                            JSONObject().put("name", device.name).put("host", device.host)
                        }))
            }

            path == "/api/settings/iptv" && post -> ui {
                val current = model.store.iptv
                model.store.saveIptv(
                    IptvConfig(
                        server = body.optString("server").trim().take(300),
                        username = body.optString("username").trim().take(120),
                        // An empty password keeps the saved one.
                        password = body.optString("password").take(120).ifEmpty { current.password },
                    ),
                )
                said("IPTV login saved.")
            }

            path == "/api/settings/ai" && post -> ui {
                val patch = JSONObject()
                // Choosing a provider also resets aiModel to an empty string.
                if (body.has("provider")) patch.put("aiProvider", body.optString("provider")).put("aiModel", "")
                if (body.has("speak")) patch.put("aiSpeak", body.optBoolean("speak"))
                if (body.has("pin")) patch.put("aiRequirePin", body.optBoolean("pin"))
                model.store.savePrefs(model.store.prefs.with(patch))
                val key = body.optString("key").trim().take(300)
                // This runs after savePrefs. When one request carries both a provider and a key,
                // the key is stored under the newly chosen provider.
                if (key.isNotEmpty()) model.store.saveAiKey(model.store.prefs.aiProvider, key)
                said("Saved.")
            }

            path == "/api/settings/look" && post -> ui {
                val patch = JSONObject()
                if (body.has("theme")) patch.put("skin", body.optString("theme"))
                if (body.has("bedtimeOn")) patch.put("bedtimeEnabled", body.optBoolean("bedtimeOn"))
                if (body.has("from")) patch.put("bedtimeStartMinutes", body.optInt("from"))
                if (body.has("to")) patch.put("bedtimeEndMinutes", body.optInt("to"))
                if (body.has("recordMinutes")) patch.put("recordMinutes", body.optInt("recordMinutes"))
                // saverMinutes is stored as pcSaverMinutes.
                if (body.has("saverMinutes")) patch.put("pcSaverMinutes", body.optInt("saverMinutes"))
                model.store.savePrefs(model.store.prefs.with(patch))
                said("Saved.")
            }

            path == "/api/settings/games" && post -> ui {
                var current = model.store.prefs
                // Options not listed in retroOptions are ignored. Each known option is applied
                // with copy, and the result is saved once.
                if (body.has("fullScreen")) current = current.copy(gameFullScreen = body.optBoolean("fullScreen"))
                body.optJSONObject("options")?.let { options ->
                    for (option in retroOptions) if (options.has(option.id)) {
                        current = current.copy(
                            retroOptions = current.retroOptions.setRetroChoice(
                                option.id, options.optString(option.id),
                            ),
                        )
                    }
                }
                model.store.savePrefs(current)
                said("Saved.")
            }

            path == "/api/settings/tapo" && post -> ui {
                val current = model.store.tapo
                var updated = current
                // Email and password change together. An empty password keeps the saved one.
                if (body.has("email")) updated = updated.copy(
                    email = body.optString("email").trim().take(120),
                    password = body.optString("password").take(100).ifEmpty { current.password },
                )
                if (body.has("host")) {
                    val host = cleanLightHost(body.optString("host"))
                        ?: throw WebError(400, "That address doesn't look right.")
                    val light = TapoDevice(
                        java.util.UUID.randomUUID().toString(),
                        body.optString("name").trim().take(40).ifBlank { host },
                        host,
                    )
                    // A light with the same host is replaced by the new entry, which gets a fresh
                    // id. A blank name falls back to the host.
                    updated = updated.copy(
                        devices = updated.devices.filterNot { it.host == host } + light,
                    )
                }
                // This runs after any add, so one request can add a light and remove another.
                if (body.has("remove")) updated = updated.copy(
                    devices = updated.devices.filterNot { it.id == body.optString("remove") },
                )
                model.store.saveTapo(updated)
                said("Saved.")
            }

            else -> pc.route(path, post, body)
                ?: free.route(path, post, body, query)
                ?: throw WebError(404, "There's nothing here.")
        }
    }
}
