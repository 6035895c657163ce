package controly

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.Base64
import java.util.Properties
import java.util.concurrent.TimeUnit
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Fetches a backup from the backup server and restores a backup into [Store].
 *
 * A protected backup is opened here with a PBKDF2-HMAC-SHA256 key and AES-GCM before [apply]
 * reads it.
 */
object Restore {
    /**
     * The longer read timeout covers a backup body that can take a while to arrive.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * A missing resource leaves the properties empty, so canUseCodes is false and serverUrl is "".
     */
    private val server = Properties().apply {
        Restore::class.java.getResourceAsStream("/server.properties")?.use { load(it) }
    }

    /** True when this build carries a server token. */
    val canUseCodes: Boolean get() = !server.getProperty("token").isNullOrBlank()
    val serverUrl: String get() = server.getProperty("url").orEmpty()
    val serverToken: String get() = server.getProperty("token").orEmpty()

    /**
     * Fetch a backup from the server using a [code]. Returns the backup text as-is, which may still be
     * the encrypted envelope.
     *
     * Throws [RestoreException] with a sentence worth showing.
     */
    fun redeem(code: String): String {
        // With no bundled server.properties the url is empty, so redeem stops here.
        val url = serverUrl.toHttpUrlOrNull()
            ?: throw RestoreException("The server address is not valid.")
        val request = Request.Builder()
            .url(
                url.newBuilder()
                    .addQueryParameter("action", "redeem")
                    .addQueryParameter("code", code.trim())
                    .build(),
            )
            .header("X-Token", serverToken)
            .get()
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The server may explain the failure in an "error" field.
                    val reason = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                    throw RestoreException(reason.ifBlank { "The server answered ${response.code}." })
                }
                return text
            }
        } catch (e: IOException) {
            // Only network failures land here; the RestoreException from a non-success answer is
            // thrown inside the try.
            throw RestoreException("Can't reach the backup server. Check that this PC is online.")
        }
    }

    /** True when [text] is a backup that is sealed with a password rather than readable as it stands. */
    fun isEncrypted(text: String): Boolean =
        runCatching { JSONObject(text).optString("format") == "tv-launcher-backup-encrypted" }
            .getOrDefault(false)

    // PBKDF2-HMAC-SHA256, one 32-byte block, 120000 iterations.
    internal fun key(password: String, salt: ByteArray): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // PBKDF2 with one block: U1 is HMAC(password, salt followed by the big-endian block index
        // 1), and the key is U1 xor U2 xor ... xor U120000. One SHA-256 block gives exactly 32
        // bytes, an AES-256 key.
        var u = mac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
        val out = u.copyOf()
        // 119999 more rounds plus U1 make the 120000 iterations. Changing the count or the salt
        // layout gives a different key, so backups sealed earlier would no longer open.
        repeat(119999) {
            u = mac.doFinal(u)
            for (i in out.indices) out[i] = (out[i].toInt() xor u[i].toInt()).toByte()
        }
        return SecretKeySpec(out, "AES")
    }

    /** Prove [password] against an encrypted backup, and hand back the plain backup text. */
    fun decrypt(envelope: String, password: String): String {
        val json = JSONObject(envelope)
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped Base64 in the envelope still decodes.
        val decoder = Base64.getMimeDecoder()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A missing "salt", "iv" or "data" field throws JSONException from getString, not
        // RestoreException.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(password, decoder.decode(json.getString("salt"))),
            GCMParameterSpec(128, decoder.decode(json.getString("iv"))),
        )
        // GCM checks the tag before returning anything, so a wrong key never yields garbage text.
        // Altered data fails the same way and gets the same message.
        return try {
            String(cipher.doFinal(decoder.decode(json.getString("data"))), Charsets.UTF_8)
        } catch (e: AEADBadTagException) {
            // GCM's authentication tag is what makes a wrong password detectable.
            throw RestoreException("That backup password is wrong.")
        }
    }

    private fun counted(n: Int, noun: String) = "$n $noun${if (n == 1) "" else "s"}"

    /**
     * Read [text] and put its contents back into [store], overwriting exactly what it names.
     * Returns a short, human description of what was restored.
     *
     * [password], when given, unlocks a backup that was saved with one.
     *
     * @throws RestoreException when [text] is not a backup this app made, or a protected one with no
     *   password or the wrong one.
     */
    fun apply(text: String, password: String, store: Store): String {
        // Decryption must come first: the format check below reads the decrypted text.
        val body = if (isEncrypted(text)) {
            // Checked before decrypt so an empty password gives this prompt rather than a
            // wrong-password message.
            if (password.isEmpty()) {
                throw RestoreException("This backup is protected. Enter the backup password.")
            }
            decrypt(text, password)
        } else {
            text
        }

        val root = runCatching { JSONObject(body) }.getOrNull()
        if (root == null || root.optString("format") != "tv-launcher-backup") {
            throw RestoreException("That isn't a Controly TV backup.")
        }

        val done = mutableListOf<String>()
        var missingPassword = false

        root.optJSONObject("iptv")?.let {
            val current = store.iptv
            val restored = IptvConfig(
                server = it.optString("server", current.server),
                username = it.optString("username", current.username),
                // A backup without the real password must not erase the one already saved.
                password = it.optString("password").ifEmpty { current.password },
            )
            store.saveIptv(restored)
            // True only when neither the backup nor the store has a password, which adds the hint
            // to the returned summary.
            if (restored.password.isEmpty()) {
                missingPassword = true
            } else {
                done.add("IPTV login")
            }
        }

        root.optJSONArray("profiles")?.let { array ->
            val incoming = profilesFromJson(array)
            if (incoming.isNotEmpty()) {
                // Saved profiles are matched to incoming ones by id. The saved list is exactly the
                // backup's profiles, each merged with the saved one of the same id.
                val known = store.profiles.associateBy { it.id }
                store.saveProfiles(
                    incoming.map { p ->
                        val old = known[p.id]
                        // Apps with the "win:" prefix belong to this PC, so the ones already here
                        // are kept beside the restored list.
                        val winApps = (old?.apps ?: emptyList()).filter { it.startsWith("win:") }
                        // Fields the backup leaves empty keep the value already saved.
                        val icloudLink = p.calendarUrl.ifEmpty { old?.calendarUrl.orEmpty() }
                        val icloudUser = p.icloudUser.ifEmpty { old?.icloudUser.orEmpty() }
                        val icloudPass = p.icloudPassword.ifEmpty { old?.icloudPassword.orEmpty() }
                        val noBirthday = p.birthDate.ifEmpty { old?.birthDate.orEmpty() }
                        val noPin = p.pinHash.ifEmpty { old?.pinHash.orEmpty() }
                        // distinct() keeps first occurrences, so the backup's apps come first and
                        // the local "win:" apps follow unless already listed.
                        p.withICloud(icloudUser, icloudPass)
                            .withCalendarUrl(icloudLink)
                            .withBirthDate(noBirthday)
                            .copy(apps = (p.apps + winApps).distinct(), pinHash = noPin)
                    },
                )
                done.add(counted(incoming.size, "profile"))
            }
        }

        root.optJSONObject("pin")?.let {
            // A PIN needs both salt and hash; half of one is ignored.
            if (it.optString("salt").isNotEmpty() && it.optString("hash").isNotEmpty()) {
                store.importPin(it.optString("salt"), it.optString("hash"))
                done.add("the PIN")
            }
        }
        root.optJSONArray("iptvFavourites")?.let { array ->
            val favs = favouritesFrom(array)
            if (favs.isNotEmpty()) store.putData("iptv_favourites", favouritesTo(favs).toString())
        }
        root.optJSONObject("extras")?.let { extras ->
            // Only the keys that are ours. A backup full of arbitrary preference names is not
            // allowed to write anywhere we didn't decide.
            extras.keys().asSequence()
                .filter { personalKeys.matches(it) }
                .forEach { store.putData(it, extras.optString(it)) }
        }
        // Reported when either the favourites array or extras has any entry, including extras keys
        // that personalKeys filtered out.
        val noFavourites = (root.optJSONArray("iptvFavourites")?.length() ?: 0) <= 0 &&
            (root.optJSONObject("extras")?.length() ?: 0) <= 0
        if (!noFavourites) {
            done.add("favourites and watch history")
        }
        // Capped at 120 characters; an empty value leaves the saved one.
        root.optString("playerLight").take(120).takeIf { it.isNotEmpty() }?.let {
            store.playerLight = it
        }

        root.optJSONObject("cinema")?.let { store.cinema = CinemaChoice.from(it) }
        // has() guards keep an absent field from resetting the setting to the fallback value.
        if (root.has("liveView")) store.liveView = root.optBoolean("liveView", true)
        if (root.has("filesGrid")) store.filesGrid = root.optBoolean("filesGrid", false)
        // Clamped: 150 becomes 100, -5 becomes 0.
        if (root.has("volume")) store.volume = root.optInt("volume", store.volume).coerceIn(0, 100)
        if (root.has("backupAuto")) store.saveBackup(store.backup.copy(auto = root.optBoolean("backupAuto", true)))

        root.optJSONObject("tapo")?.let {
            val restored = tapoFromJson(it.toString())
            // Only devices whose host is a usable light address are kept.
            val devices = restored.devices.filter { d -> cleanLightHost(d.host) != null }
            if (devices.isNotEmpty()) {
                val current = store.tapo
                store.saveTapo(
                    TapoConfig(
                        email = restored.email.ifEmpty { current.email },
                        // Same rule as the IPTV password above: a backup without it keeps the saved one.
                        password = restored.password.ifEmpty { current.password },
                        devices = devices,
                    ),
                )
                done.add(counted(devices.size, "light"))
            }
        }
        root.optJSONObject("aiKeys")?.let { keys ->
            val providers = AiProvider.entries.filter { keys.optString(it.id).isNotBlank() }
            for (p in providers) store.saveAiKey(p.id, keys.optString(p.id))
            if (providers.isNotEmpty()) done.add(counted(providers.size, "AI key"))
        }
        root.optJSONArray("stories")?.let { array ->
            val stories = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                .mapNotNull { runCatching { storyFromJson(it) }.getOrNull() }
                // A story without pages is not saved.
                .filter { it.pages.isNotEmpty() }
            for (story in stories) store.stories.save(story)
            if (stories.isNotEmpty()) {
                // counted only appends "s": 2 gives "2 storys", fixed here to "2 stories"; 1 stays
                // "1 story".
                done.add(counted(stories.size, "story").replace("storys", "stories"))
            }
        }

        root.optJSONObject("extras")?.let { extras ->
            extras.optString("events").takeIf { it.startsWith("[") }
                ?.let { store.saveEvents(Countdowns.parse(it)) }
            extras.optString("stars").takeIf { it.startsWith("{") }?.let { store.starsJson = it }
            extras.optString("rewards").takeIf { it.startsWith("[") }?.let { store.rewardsJson = it }
            extras.optString("scenes").takeIf { it.startsWith("[") }
                ?.let { store.saveScenes(HomeScenes.parse(it)) }
        }

        // A backup carrying no lists leaves whatever is saved untouched.
        root.optJSONObject("chores")?.takeIf { it.length() > 0 }?.let {
            store.choresJson = it.toString()
            done.add("to-do lists")
        }

        // Same rule: empty scores or words do not wipe the saved ones.
        root.optJSONObject("learn")?.let { learn ->
            learn.optJSONObject("scores")?.takeIf { it.length() > 0 }
                ?.let { store.learnScoresJson = it.toString() }
            learn.optJSONObject("words")?.takeIf { it.length() > 0 }
                ?.let { store.learnWordsJson = it.toString() }
            // Reported when scores or words has at least one entry.
            if ((learn.optJSONObject("scores")?.length() ?: 0) +
                (learn.optJSONObject("words")?.length() ?: 0) > 0
            ) {
                done.add("Learn stars and spelling words")
            }
        }

        root.optJSONObject("settings")?.let {
            val hidden = mapOf(
                IptvKind.Live to idsOf(it, "hiddenLive"),
                IptvKind.Movies to idsOf(it, "hiddenMovies"),
                IptvKind.Series to idsOf(it, "hiddenSeries"),
            )
            store.saveHidden(hidden)
            store.savePrefs(store.prefs.with(it))
            done.add("settings")
        }

        root.optJSONObject("ringOptions")?.let {
            val current = store.getRing()
            store.saveRing(
                current.copy(
                    motion = it.optBoolean("alertOnMotion"),
                    // A backup without this field keeps snapshots on.
                    snapshot = it.optBoolean("snapshot", true),
                ),
            )
        }
        root.optJSONObject("ring")?.let {
            // Only the token and hardware id are restored.
            if (it.optString("token").isNotEmpty()) {
                val current = store.getRing()
                store.saveRing(current.copy(it.optString("token"), it.optString("hardwareId")))
            }
        }
        root.optString("plex").takeIf { it.startsWith("{") }?.let {
            val restored = JSONObject(it)
            if (restored.optString("t").isNotEmpty()) {
                savePlex(store, PlexConfig(restored.optString("s"), restored.optString("t"), restored.optString("c")))
            }
        }

        root.optJSONObject("tvOnly")?.let { only ->
            only.optString("alertMail").takeIf { it.startsWith("{") }?.let { store.alertMail = it }
            if (only.has("weeklyReport")) WeeklyReport.setEnabled(store, only.optBoolean("weeklyReport"))
        }

        for (key in listOf("presets", "activity_log")) {
            root.optJSONObject("extras")?.optString(key)?.takeIf { it.isNotEmpty() }?.let { store.putData(key, it) }
        }

        root.optJSONArray("homeButtons")?.let {
            store.saveHomeButtons(HomeButtons.clean(HomeButtons.parse(it.toString())))
        }

        root.optJSONArray("sites")?.let { array ->
            val restored = (0 until array.length())
                .mapNotNull { array.optJSONObject(it) }
                .mapNotNull { o ->
                    val url = webAddress(o.optString("url")) ?: return@mapNotNull null
                    // Titles are capped at 40 characters; a blank title falls back to the address.
                    Site(o.optString("title").take(40).ifBlank { url }, url)
                }
            // Only sites whose address is not saved yet are added.
            val keep = restored.filter { site -> store.sites.none { it.url == site.url } }
                .distinctBy { it.url }
            if (keep.isNotEmpty()) {
                store.saveSites(store.sites + keep)
                done.add(counted(keep.size, "website"))
            }
        }

        // Network shares arrive readable, so their passwords are locked here before saving.
        root.optJSONArray("netShares")?.let { array ->
            val shares = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { o ->
                val computer = o.optString("host").trim()
                if (computer.isEmpty()) return@mapNotNull null
                // Example: host "nas" and path "/media/films/" give "\\nas\media\films"; an empty
                // path gives "\\nas".
                val inside = o.optString("path").replace('/', '\\').trim('\\', ' ')
                val password = o.optString("password")
                val user = o.optString("user").trim().let { u ->
                    if (u.isEmpty()) "" else (o.optString("domain").trim().ifEmpty { null }?.let { "$it\\$u" } ?: u)
                }
                MediaFolder(
                    name = o.optString("name").ifBlank { computer },
                    path = "\\\\$computer" + if (inside.isEmpty()) "" else "\\$inside",
                    user = if (password.isEmpty()) "" else user,
                    secret = Secrets.lock(password),
                )
            }
            // Shares already saved are not added twice.
            val known = store.folders
            // Paths are compared ignoring case, so "\\NAS\Films" and "\\nas\films" are one share.
            val keep = shares.filter { s -> known.none { it.path.equals(s.path, ignoreCase = true) } }
            // A saved share without a login takes the one the backup has for the same path.
            val refreshed = known.map { folder ->
                val backupOf = shares.firstOrNull { it.path.equals(folder.path, ignoreCase = true) }
                when {
                    // Only a saved share with no user takes the backup's login; one that has a
                    // login keeps it.
                    folder.user.isEmpty() && backupOf != null && backupOf.user.isNotEmpty() ->
                        folder.copy(user = backupOf.user, secret = backupOf.secret)
                    else -> folder
                }
            }
            // Nothing is written unless a share is added or a login filled in.
            if (keep.isNotEmpty() || refreshed != known) {
                store.saveFolders(refreshed + keep)
                if (keep.isNotEmpty()) done.add(counted(keep.size, "network folder"))
            }
        }

        root.optJSONObject("homeassistant")?.let {
            store.saveHomeAssistant(
                HaConfig.from(it).restoredOver(store.homeAssistant),
            )
        }

        // Merged with what is already saved, so a restore never takes channels away.
        root.optJSONObject("freetv")?.let {
            val restored = FreeTvConfig.from(it)
            val current = store.freeTv
            store.saveFreeTv(
                FreeTvConfig(
                    lists = current.lists + restored.lists,
                    own = (current.own + restored.own).distinctBy { it.link.ifEmpty { it.id } },
                    children = restored.children,
                    guides = (current.guides + restored.guides)
                        .distinctBy { it.link }
                        .take(5),
                    services = current.services + restored.services,
                    hidden = current.hidden + restored.hidden,
                ),
            )
        }

        root.optJSONObject("cameras")?.let {
            val restored = CameraSetup.from(it).restoredOver(store.cameras)
            if (restored.cameras.isNotEmpty()) {
                store.saveCameras(restored)
                done += counted(restored.cameras.size, "camera")
            }
        }
        // Accepted only as 16 to 200 letters, digits, "_" or "-"; anything else leaves the saved
        // token.
        root.optString("doorbellToken").takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,200}")) }
            ?.let { store.saveDoorbellToken(it) }
        if (root.has("learnSound")) store.learnSound = root.optBoolean("learnSound", true)
        // A backup can switch check-in off but never on.
        if (root.has("checkIn") && !root.optBoolean("checkIn", true)) CheckIn(store.folder, "").switch(false)

        // Parts only the Windows build has.
        root.optJSONObject("windows")?.let { windows ->
            windows.optJSONArray("homeApps")?.let { list ->
                store.saveHomeApps((0 until list.length()).map { list.optString(it) })
            }
            val apps = rows(windows, "extraApps").map { MediaFolder(it.optString("n"), it.optString("v")) }
            if (apps.isNotEmpty()) {
                // Saved entries come first, so on a path that differs only in case the saved name
                // is kept.
                store.saveExtraApps((store.extraApps + apps).distinctBy { it.path.lowercase() })
            }
            val folders = rows(windows, "folders").map { MediaFolder(it.optString("n"), it.optString("v")) }
            if (folders.isNotEmpty()) {
                store.saveFolders((store.folders + folders).distinctBy { it.path.lowercase() })
            }
            windows.optJSONArray("series")?.let { series ->
                store.saveSeries(Series.parse(series.toString()))
            }
            windows.optJSONArray("scheduled")?.let { store.saveScheduled(Schedule.parse(it.toString())) }
            windows.optJSONArray("reminders")?.let { store.saveReminders(Reminders.parse(it.toString())) }
            windows.optJSONObject("introEnds")?.let { store.allIntroEnds = it }
            // Remote access settings, restored only when they name a host.
            windows.optJSONObject("outside")?.let {
                // A blank host skips the whole remote block, port and staging included.
                if (it.optString("host").isBlank()) return@let
                val current = store.remote
                val ddns = current.ddns
                val restored = ddns.copy(
                    provider = it.optString("provider", ddns.provider),
                    host = it.optString("host"),
                    user = it.optString("user"),
                    upnp = it.optBoolean("upnp", ddns.upnp),
                )
                store.saveRemote(
                    current.copy(
                        ddns = restored,
                        staging = it.optBoolean("staging", current.staging),
                        port = it.optInt("port", current.port).takeIf { p -> p in USER_PORTS } ?: current.port,
                    ),
                )
            }
            // Keys from the backup's extras that only this build reads.
            root.optJSONObject("extras")?.let { extras ->
                extras.keys().asSequence()
                    .filter { pcKeys.matches(it) }
                    .forEach { store.putData(it, extras.optString(it)) }
            }
        }

        val summary = when {
            // The IPTV hint can still be appended, even after "Nothing to restore".
            done.isEmpty() -> "Nothing to restore was found in that backup."
            else -> "Restored: " + done.joinToString(", ") + "."
        }
        return if (missingPassword) {
            summary + " The backup has no IPTV password, so type it in above and press Save and test."
        } else {
            summary
        }
    }

    private fun idsOf(settings: JSONObject, key: String): Set<String> {
        val array = settings.optJSONArray(key) ?: return emptySet()
        // Repeated ids collapse into one; the order in the backup is not kept.
        return (0 until array.length()).map { array.optString(it) }.toSet()
    }

    private fun rows(windows: JSONObject, key: String): List<JSONObject> {
        val array = windows.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    // Per-person keys in a backup's extras that a restore may write.
    private val personalKeys = Regex(
        "^(watched_keys|started_keys|resume_positions|continue_items|watchlist|radio_favs" +
            "|iptv_favourites|free_favourites)(_[A-Za-z0-9-]+)?\$",
    )

    // Keys in a backup's extras that only the Windows build reads.
    private val pcKeys = Regex("^(apps_hidden|game_plays)(_[A-Za-z0-9-]+)?\$")
}
