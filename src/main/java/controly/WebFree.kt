/*
 * Answers the web remote's Free TV requests with JSON. route picks a handler from the path and the
 * POST flag, and returns null for any path it doesn't serve. Store reads and saves mostly run
 * inside ui blocks, while fetching links, keeping files and loading channels or guides run between
 * those blocks. Every failure leaves through refuse as a WebError with a status, and a
 * FreeTvException from fetching or parsing becomes a 409 carrying its message. Listing channels
 * and playing one both go through load, which checks the signed-in person and the chosen source
 * before any channels are returned.
 */
package controly

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/*
 * Serves the Free TV pages of the web remote as JSON.
 */
class WebFree(
    private val web: WebRemote,
    private val model: AppModel,
    private val fetch: (String) -> String = FreeTvFiles.Companion::fetch,
) {

    /**
     * Hands the block to web.ui and returns whatever the block returns.
     */
    private fun <T> ui(block: () -> T): T = web.ui(block)

    /**
     * Reply used by every button handler: {"ok": true, "message": …}.
     */
    private fun said(message: String): JSONObject = JSONObject().put("ok", true).put("message", message)

    /**
     * Builds one JSON object per item in list order, so an empty list gives an empty array.
     */
    private fun <T> array(list: List<T>, row: (T) -> JSONObject): JSONArray = JSONArray(list.map(row))

    /**
     * Because the return type is Nothing, refuse can stand after ?: or in a catch branch as an
     * expression, as the lookups and fetches below use it. The status defaults to 400.
     */
    private fun refuse(message: String, status: Int = 400): Nothing = throw WebError(status, message)

    /**
     * The path "/api/freetv" gives settings on GET and up on POST. A null result means the path
     * isn't a Free TV one.
     */
    fun route(
        path: String,
        post: Boolean,
        body: JSONObject,
        query: Map<String, String>,
    ): JSONObject? =
        when {
            path == "/api/freetv" && !post -> settings()
            path == "/api/freetv/categories" && !post -> categories()
            path == "/api/freetv" && post -> up(body)
            path == "/api/freetv/file" && post -> addFile(body)
            path == "/api/freetv/channels" && !post -> channels(query)
            path == "/api/freetv/play" && post -> play(body)
            else -> null
        }

    /**
     * The whole page is built in one ui block, so config, country and the "on" flags are read
     * together. Each "on" flag is membership of the id in config.lists or config.services.
     */
    private fun settings(): JSONObject =
        ui {
            val config = model.store.freeTv
            JSONObject()
                .put(
                    "notice",
                    "These channel lists are made by volunteers on the internet. Controly TV doesn't run them, host any channel or check who has the right to show it. Channels can stop working or be blocked where you are. Only watch what you're allowed to.",
                )
                .put(
                    "licence",
                    "In the UK you need a TV Licence to watch or record live TV on any channel or service, including these.",
                )
                .put("children", config.children)
                .put(
                    "community",
                    array(communityLists) { list ->
                        JSONObject()
                            .put("id", list.id)
                            .put("name", list.name)
                            .put("about", list.about)
                            .put("on", list.id in config.lists)
                    },
                )
                .put(
                    "own",
                    array(config.own) {
                        // The fromFile flag becomes the text "a file" or "a link" for the page.
                        JSONObject()
                            .put("id", it.id)
                            .put("name", it.name)
                            .put("from", if (it.fromFile) "a file" else "a link")
                    },
                )
                .put(
                    "sources",
                    array(freeSources(config)) { JSONObject().put("id", it.id).put("name", it.name) },
                )
                .put(
                    "guideNote",
                    "A TV guide shows what's on. Pick one of the free guides, or add the web address of your own XMLTV guide. Use only a guide you're allowed to use. Controly TV doesn't run or supply any guide.",
                )
                .put(
                    "apps",
                    array(streamingServices) { service ->
                        JSONObject()
                            .put("id", service.id)
                            .put("name", service.name)
                            .put("cost", service.cost)
                            .put("on", service.id in config.services)
                    },
                )
                .put(
                    "guideListNotice",
                    "These free guides are run by other people. Controly TV doesn't run, check or supply them. We found nothing on their pages that clearly lets apps use them, so read the guide's own rules and only add it if you're happy that you may use it. A guide can change or stop at any time.",
                )
                .put(
                    "suggested",
                    array(suggestedGuides(model.store.prefs.radioCountry)) { offered ->
                        JSONObject()
                            .put("label", offered.label)
                            .put("says", offered.says)
                            .put("link", offered.link)
                            .put("added", config.guides.any { it.link == offered.link })
                    },
                )
                .put("guides", array(config.guides) { JSONObject().put("id", it.id).put("name", it.shownAs) })
        }

    /**
     * Config and country are read under ui, but freeCategories runs outside it. A category is
     * marked hidden when its name is in config.hidden.
     */
    private fun categories(): JSONObject {
        val (config, country) = ui { model.store.freeTv to model.store.prefs.radioCountry }
        val found = freeCategories(model, config, country)
        return JSONObject().put(
            "categories",
            array(found) { name -> JSONObject().put("name", name).put("hidden", name in config.hidden) },
        )
    }

    /**
     * A body without "do" gives an empty string, which falls to the else branch and a 400.
     */
    private fun up(body: JSONObject): JSONObject =
        when (body.optString("do")) {
            "list" ->
                ui {
                    val id = body.optString("id")
                    // The id is checked against communityLists first, so an unknown id gives a 404
                    // before anything is saved.
                    if (communityLists.none { it.id == id }) refuse("No such list.", 404)
                    // optBoolean is false when "on" is missing, so a body without it switches the
                    // list off.
                    switchList(model, id, body.optBoolean("on"))
                    said(if (body.optBoolean("on")) "Switched on." else "Switched off.")
                }

            "service" ->
                ui {
                    val id = body.optString("id")
                    if (streamingServices.none { it.id == id }) refuse("No such app.", 404)
                    switchService(model, id, body.optBoolean("on"))
                    said(if (body.optBoolean("on")) "Switched on." else "Switched off.")
                }

            "children" ->
                ui {
                    // Copies the stored config with only children changed, then saves it.
                    model.store.saveFreeTv(model.store.freeTv.copy(children = body.optBoolean("on")))
                    said("Saved.")
                }

            "pluto" ->
                ui {
                    web.needSomeone(Section.LiveTv)
                    // Only a service in shownServices can be opened. The id defaults to "pluto"
                    // when the body has none, and a service that isn't found gives a 409.
                    val service =
                        model.store.freeTv.shownServices.firstOrNull { it.id == body.optString("id", "pluto") }
                            ?: refuse("That app isn't switched on.", 409)
                    // A false result from openService is refused with a 403 that names the
                    // service.
                    if (!openService(model, service)) {
                        refuse(
                            "${service.name} can't be opened for the person signed in on the PC.",
                            403,
                        )
                    }
                    said("${service.name} is opening on the PC.")
                }

            "guide" -> {
                val link = body.optString("link").trim()
                // guideRefusal returns a message or null. A message is refused with a 409 before
                // any fetch.
                ui { guideRefusal(model, link) }?.let { refuse(it, 409) }
                // The guide is fetched now, before it goes on the list, so a link that isn't a
                // guide is refused here.
                val made = GuideLink(UUID.randomUUID().toString(), link)
                try {
                    // Runs between two ui blocks. addGuide below is reached only if this fetch
                    // doesn't throw.
                    model.store.freeGuides.fetch(made, true)
                } catch (e: FreeTvException) {
                    refuse(e.message.orEmpty(), 409)
                }
                ui {
                    addGuide(model, made)
                    said("Guide added.")
                }
            }

            "unguide" ->
                ui {
                    // The lookup only refuses a missing guide with a 404. removeGuide is then
                    // given the id.
                    model.store.freeTv.guides.firstOrNull { it.id == body.optString("id") }
                        ?: refuse("No such guide.", 404)
                    removeGuide(model, body.optString("id"))
                    said("Removed.")
                }

            "hidden" -> {
                // A missing "hidden" array is refused with a 400.
                val names = body.optJSONArray("hidden") ?: refuse("Nothing to save.")
                ui {
                    // Copies the array into a list of strings by index and passes it through
                    // FreeTvConfig.cleanHidden before saving.
                    hideCategories(model, FreeTvConfig.cleanHidden(List(names.length(), names::optString)))
                    said("Saved.")
                }
            }

            "link" -> {
                val link = body.optString("link").trim()
                // Links longer than 2000 characters, or any link isWebAddress rejects, get a 400
                // before anything is fetched.
                if (link.length > 2000 || !isWebAddress(link)) refuse("That isn't a web address.")
                // Checked before it's kept, so a link with no channels is refused now.
                val total =
                    try {
                        // Uses the constructor's fetch function, which defaults to
                        // FreeTvFiles.Companion::fetch. The count is the number of parsed entries.
                        M3u.parse(fetch(link)).size
                    } catch (e: FreeTvException) {
                        refuse(e.message.orEmpty(), 409)
                    }
                // A playlist that parses to zero channels is refused with a 409 and isn't kept.
                if (total == 0) refuse("There were no channels in that playlist.", 409)
                ui {
                    // The name is trimmed and cut to 60 characters. A blank name such as "   "
                    // becomes "My playlist".
                    val name = body.optString("name").trim().take(60).ifEmpty { "My playlist" }
                    addPlaylist(model, OwnPlaylist(UUID.randomUUID().toString(), name, link))
                    said("Added: $total channels.")
                }
            }

            "remove" ->
                ui {
                    model.store.freeTv.own.firstOrNull { it.id == body.optString("id") }
                        ?: refuse("No such playlist.", 404)
                    removePlaylist(model, body.optString("id"))
                    said("Removed.")
                }

            else -> refuse("No such button.")
        }

    /**
     * The file name loses ".m3u8" and then ".m3u", so "news.m3u8" becomes "news". keep returns the
     * kept playlist with its channel count and runs outside ui. Only addPlaylist runs under ui.
     */
    private fun addFile(body: JSONObject): JSONObject {
        val (made, total) =
            try {
                model.store.freeTvFiles.keep(
                    body.optString("name").removeSuffix(".m3u8").removeSuffix(".m3u"),
                    body.optString("text"),
                )
            } catch (e: FreeTvException) {
                refuse(e.message.orEmpty(), 409)
            }
        return ui {
            addPlaylist(model, made)
            said("Added ${made.name}: $total channels.")
        }
    }

    /* Refuses unless the person signed in on the PC may watch Free TV. */
    private fun mayWatch() {
        web.needSomeone(Section.LiveTv)
        // A false model.mayWatchFree gives a 403.
        if (!model.mayWatchFree) refuse("The person signed in on the PC can't use Free TV.", 403)
    }

    /**
     * The watcher check and the config read share one ui block. The source id must belong to
     * freeSources(config), otherwise the request gets a 404. A request without a source arrives as
     * "" and takes this check too.
     */
    private fun load(sourceId: String): List<FreeChannel> {
        val (config, country) =
            ui {
                mayWatch()
                model.store.freeTv to model.store.prefs.radioCountry
            }
        if (freeSources(config).none { it.id == sourceId }) refuse("That channel list isn't switched on.", 404)
        val all =
            try {
                // Loading runs outside ui. freeForWatcher then filters the result under ui.
                model.store.freeTvFiles.channels(config, sourceId, country)
            } catch (e: FreeTvException) {
                refuse(e.message.orEmpty(), 409)
            }
        return ui { freeForWatcher(model, all) }
    }

    private fun channels(query: Map<String, String>): JSONObject {
        val all = load(query["source"].orEmpty())
        val country = ui { countryName(model.store.prefs.radioCountry) }
        // The search text is trimmed and cut to 80 characters. Two or more characters switch to a
        // case-insensitive name search over all groups, so "bb" searches while "b" shows the
        // chosen group.
        val text = query["q"].orEmpty().trim().take(80)
        val groups = M3u.groups(all, country)
        val chosen =
            query["group"].orEmpty().takeIf { it in groups } ?: groups.firstOrNull().orEmpty()
        val shown =
            if (text.length >= 2) all.filter { it.name.contains(text, ignoreCase = true) }
            else all.filter { it.group == chosen }
        val guides = ui { model.store.freeTv.guides }
        // Guide data is loaded only when at least one guide is kept, and it loads outside ui.
        val guide = if (guides.isEmpty()) null else model.store.freeGuides.load(guides, all)
        // Seconds since the epoch, passed to now and next.
        val at = System.currentTimeMillis() / 1000
        return JSONObject()
            .put("groups", JSONArray(groups))
            .put("group", chosen)
            .put("total", all.size)
            .put("guide", guide?.summary.orEmpty())
            .put(
                "channels",
                array(shown.take(300)) {
                    JSONObject()
                        .put("key", it.key)
                        .put("name", it.name)
                        .put("group", it.group)
                        .put("now", guide?.now(it.key, at)?.let { show -> "${clock(show.start)} ${show.title}" }.orEmpty())
                        .put("next", guide?.next(it.key, at)?.let { show -> "${clock(show.start)} ${show.title}" }.orEmpty())
                },
            )
    }

    // The channel is looked up in the list as loaded now, not as the browser last saw it.
    private fun play(body: JSONObject): JSONObject {
        val all = load(body.optString("source"))
        val channel =
            all.firstOrNull { it.key == body.optString("key") }
                ?: refuse("That channel isn't in the list any more.", 404)
        return ui {
            // Checked again inside the block that starts playback, because load's check ran in an
            // earlier ui call.
            mayWatch()
            model.wake()
            model.popups.clear()
            // watchFree is given every loaded channel from the chosen channel's group, along with
            // the channel itself.
            watchFree(model, all.filter { it.group == channel.group }, channel)
            said("Playing on the PC.")
        }
    }
}
