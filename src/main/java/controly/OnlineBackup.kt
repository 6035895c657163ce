package controly

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves this copy of the app's settings to the backup server, and fetches them back.
 *
 * With a password the payload is sealed with AES-GCM using a key derived from it, so the server
 * only stores what it cannot read. The server is reached with an `action` query parameter
 * (`get`, `put`, `list`, `recovery-mail`, `recovery-keep`, `recovery-forget`) and an `X-Token` header.
 */
object OnlineBackup {
    /**
     * 86,400,000 ms.
     */
    private const val DAY = 24L * 60 * 60 * 1000
    /**
     * 3,600,000 ms.
     */
    private const val RETRY = 60L * 60 * 1000

    /** Largest payload, in bytes, that is sent with stories in it. */
    private const val MOST = 7_500_000

    /**
     * Long read and write timeouts because a payload can run to several megabytes.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val random = SecureRandom()

    /**
     * "%02x" gives two lowercase digits even for negative bytes, so a SHA-256 digest becomes 64
     * characters.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * What this install calls itself on the server: a hash of the machine's MachineGuid, or of
     * the computer and user name if the registry can't be read.
     */
    val deviceId: String by lazy {
        // Without a MachineGuid the id rests on names that can change, and a missing COMPUTERNAME
        // becomes empty.
        val machine = machineGuid
            ?: "${System.getenv("COMPUTERNAME") ?: ""}|${System.getProperty("user.name")}"
        "pc-" + hex(MessageDigest.getInstance("SHA-256")
            .digest("controly:$machine".toByteArray()))
            .take(32)
    }

    internal val machineGuid: String? by lazy {
        // Any failure reading the registry, and a blank value, both come out as null.
        runCatching {
            Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid"
            )
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * The key sent with [deviceId] as `X-Folder-Key`, also derived from the MachineGuid.
     * Null where no MachineGuid can be read.
     */
    internal val folderKey: String? by lazy {
        // Forty hex digits, 160 bits of the hash.
        machineGuid?.let { id ->
            hex(MessageDigest.getInstance("SHA-256")
                .digest("controly-key:$id".toByteArray())).take(40)
        }
    }

    /** Whether this copy may use the built-in backup server; by default, whether it is licensed. */
    var mayBackUp: () -> Boolean = { Licence.core.licensed }

    private fun pcName() = "Windows: ${System.getenv("COMPUTERNAME") ?: "PC"}"

    /**
     * Everything a backup file holds, before it is encrypted. Passwords, tokens and keys go in
     * only with [logins]; [stories] can be left out to keep the file small.
     */
    fun build(store: Store, logins: Boolean, stories: Boolean = true): JSONObject {
        val iptv = store.iptv
        val prefs = store.prefs
        val settings = prefs.toJson()
        IptvKind.entries.forEach { kind ->
            settings.put("hidden${kind.name}", JSONArray((store.hidden[kind] ?: emptySet()).toList()))
        }
        val root = JSONObject()
            .put("format", "tv-launcher-backup")
            .put("version", 2)
            .put("from", "windows")
        root.put(
            "iptv", JSONObject().put("server", iptv.server).put("username", iptv.username)
                .apply { if (logins) put("password", iptv.password) }
        )
        root.put(
            "profiles", profilesToJson(store.profiles.map {
                // Without logins, calendar links and iCloud details are blanked in each profile.
                if (logins) it else it.withCalendarUrl("").withICloud("", "")
            })
        )
        if (logins) {
            store.exportPin()?.let { (salt, hash) -> root.put("pin", JSONObject().put("salt", salt).put("hash", hash)) }
            // The assistant keys, one for each provider that has one.
            val aiKeys = JSONObject()
            AiProvider.entries.forEach { p -> val k = store.aiKey(p.id); if (k.isNotEmpty()) aiKeys.put(p.id, k) }
            root.put("aiKeys", aiKeys)
        }
        root.put("settings", settings)
        // The Ring alert options travel even without logins.
        val ring = store.getRing()
        root.put("ringOptions", JSONObject()
            .put("alertOnMotion", ring.motion)
            .put("snapshot", ring.snapshot))
        // The Plex sign-in and the Ring sign-in: tokens that let this app act as the person.
        if (logins) {
            val plex = getPlex(store)
            if (plex.token.isNotEmpty()) {
                // Unlike the other sections, Plex is stored as a JSON string, not a nested object.
                root.put("plex", JSONObject()
                    .put("s", plex.server).put("t", plex.token).put("c", plex.clientId).toString())
            }
            if (ring.token.isNotEmpty()) {
                root.put("ring", JSONObject()
                    .put("token", ring.token).put("hardwareId", ring.hardwareId))
            }
        }

        // Things that aren't settings: every stored value, star awards, rewards, chores,
        // learning scores and words, and every countdown.
        val extras = JSONObject()
        // Stored values go in first, so a stored key named "stars", "rewards" or "events" is
        // overwritten by the lines below.
        store.allData().forEach { (key, value) -> extras.put(key, value) }
        extras.put("stars", store.starsJson)
            .put("rewards", store.rewardsJson)
            .put("events", Countdowns.toJson(store.events))
        root.put("extras", extras)
        root.put(
            "chores", runCatching { JSONObject(store.choresJson) }
                .getOrDefault(JSONObject())
        )
        root.put(
            "learn", JSONObject()
                .put("scores", runCatching { JSONObject(store.learnScoresJson) }.getOrDefault(JSONObject()))
                .put("words", runCatching { JSONObject(store.learnWordsJson) }.getOrDefault(JSONObject()))
        )
        root.put("homeButtons", JSONArray(store.homeButtons.run { HomeButtons.toJson(this) }))
        root.put("sites", JSONArray(store.sites.map { JSONObject().put("title", it.title).put("url", it.url) }))
        val homeAssistant = store.homeAssistant
        if (homeAssistant.url.isNotEmpty()) root.put("homeassistant", homeAssistant.toJson(logins))
        val tapo = store.tapo
        root.put("tapo", JSONObject(tapoToJson(tapo, logins)))
        root.put("playerLight", store.playerLight)
        root.put("cinema", store.cinema.toJson())
        root.put("liveView", store.liveView)
        root.put("filesGrid", store.filesGrid)
        root.put("volume", store.volume)
        root.put("backupAuto", store.backup.auto)
        // This application's own switches.
        var tv = JSONObject().put("weeklyReport", WeeklyReport.enabled(store))
        if (logins && store.alertMail.isNotEmpty()) tv.put("alertMail", store.alertMail)
        root.put("tvOnly", tv)

        // Network shares travel as host and path rather than as a UNC path; their account
        // passwords only go in with logins.
        root.put("netShares", JSONArray(store.folders.filter { it.path.startsWith("\\\\") }.map { f ->
            val parts = f.path.trim('\\').split('\\')
            JSONObject()
                .put("id", f.path)
                .put("name", f.name)
                .put("host", parts.first())
                .put("path", parts.drop(1).joinToString("/"))
                .put("user", f.user)
                .apply {
                    if (logins && f.secret.isNotEmpty())
                        // The share password is unlocked into plain text, which happens only with
                        // logins and so only inside an encrypted payload.
                        put("password", Secrets.unlock(f.secret))
                }
        }))
        val cameras = store.cameras
        if (cameras.cameras.isNotEmpty()) root.put("cameras", cameras.toJson(logins))
        if (logins) root.put("doorbellToken", store.doorbellToken)
        root.put("learnSound", store.learnSound)
        root.put("checkIn", CheckIn(store.folder, "").on)

        // The machine-specific part, for restoring a backup made by this application elsewhere.
        val outside = store.remote
        root.put("windows", JSONObject()
            .put("introEnds", store.allIntroEnds)
            .put("outside", JSONObject()
                .put("provider", outside.ddns.provider)
                .put("host", outside.ddns.host)
                .put("user", outside.ddns.user)
                .put("upnp", outside.ddns.upnp)
                .put("port", outside.port)
                .put("staging", outside.staging))
            .put("homeApps", JSONArray(store.homeApps))
            .put("extraApps", JSONArray(store.extraApps.map {
                JSONObject().put("n", it.name).put("v", it.path)
            }))
            .put("folders", JSONArray(store.folders.filterNot { it.path.startsWith("\\\\") }.map {
                JSONObject().put("n", it.name).put("v", it.path)
            }))
            .put("scheduled", JSONArray(Schedule.toJson(store.scheduled)))
                        .put("series", JSONArray(Series.toJson(store.series)))
                        .put("reminders", JSONArray(Reminders.toJson(store.reminders)))
        )

        // Free TV: playlists that were read from a file stay on this machine.
        val freeTv = store.freeTv
        // Only playlists entered by hand travel; ones read from a file refer to that file on this
        // machine.
        val freeTvOwn = freeTv.copy(own = freeTv.own.filter { !it.fromFile })
        root.put("freetv", freeTvOwn.toJson(logins))

        // Stories are the bulky part; [payload] leaves them out when the backup gets too big.
        if (stories) root.put("stories", JSONArray(store.stories.all().map { it.toJson() }))

        return root
    }

    /**
     * Encrypt [plain] (a full backup JSON string) with [password] into the encrypted backup
     * envelope: AES-GCM with a random salt and IV, the key derived by [Restore.key].
     */
    fun encrypt(plain: String, password: String): String {
        // A new salt and IV on every call; GCM must never reuse an IV under the same key.
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, Restore.key(password, salt), GCMParameterSpec(128, iv))
        val b64 = Base64.getEncoder()
        return JSONObject()
            .put("format", "tv-launcher-backup-encrypted")
            .put("v", 1)
            .put("salt", b64.encodeToString(salt))
            .put("iv", b64.encodeToString(iv))
            .put("data", b64.encodeToString(cipher.doFinal(plain.toByteArray())))
            .toString()
    }

    /**
     * The backup body, encrypted with [password] when there is one (logins go in only then).
     * Built again without stories when the full one is over [MOST] bytes.
     */
    fun payload(store: Store, password: String): String {
        fun make(stories: Boolean): String {
            // Logins are included only when a password will seal the result, so tokens and
            // passwords never go to the server readable.
            val plain = build(store, password.isNotEmpty(), stories).toString()
            return if (password.isEmpty()) plain else encrypt(plain, password)
        }
        val full = make(true)
        // Only one retry: the build without stories is returned whatever its size. Encrypted text
        // is Base64, about four thirds of the plain size, so it reaches the limit sooner.
        return if (full.toByteArray().size <= MOST) full else make(false)
    }

    // ---- talking to the server ----------------------------------------------------------------

    private fun call(
        base: String,
        token: String,
        action: String,
        body: String? = null,
        serial: String? = deviceId,
        key: String? = folderKey,
        name: String? = null
    ): String {
        val url = base.toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("action", action)
            // The serial names which backup is read or written.
            ?.addQueryParameter("serial", serial)
            // `name` describes the backup, so it rides only on a put.
            ?.apply { if (body != null) addQueryParameter("name", name ?: pcName()) }
            ?.build()
            ?: throw RestoreException("The server address is not valid.")
        val request = Request.Builder()
            .url(url)
            .header("X-Token", token)
            .apply {
                // With no key (no MachineGuid, or a shared backup) the header is left out
                // entirely.
                if (key != null) header("X-Folder-Key", key)
            }
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The server's "error" text is shown when the body is JSON that has one;
                    // otherwise the status code is.
                    val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                        .orEmpty().ifBlank { "The server answered ${response.code}." }
                    throw RestoreException(message)
                }
                text
            }
        } catch (e: IOException) {
            // Timeouts and failed connections alike become one message about being offline.
            throw RestoreException("Can't reach the backup server. Check that this PC is online.")
        }
    }

    /** Upload [text] as this install's backup. The built-in server needs [mayBackUp]. */
    fun send(text: String, base: String = Restore.serverUrl, token: String = Restore.serverToken) {
        // The licence is checked only for the built-in server; any other base address is used
        // without it.
        if (base == Restore.serverUrl && !mayBackUp())
            throw RestoreException("Backup, restore and the daily check-in are part of the full licence.")
        call(base, token, "put", text)
    }

    /** Download what is stored for this install. */
    fun fetch(base: String = Restore.serverUrl, token: String = Restore.serverToken): String =
        call(base, token, action = "get")

    // ---- backups kept under another serial ----------------------------------------------------

    /** Reads the backup kept under [serial], or with a [body] stores one there. */
    fun shared(serial: String, body: String? = null, name: String? = null): String =
        call(Restore.serverUrl, Restore.serverToken, if (body == null) "get" else "put", body, serial, key = null, name = name)


    // ---- recovery ------------------------------------------------------------------------------

    /**
     * The code that finds this machine's backups again: [deviceId] without its prefix and then
     * [folderKey], upper case, in groups of eight. Null without a [folderKey].
     */
    val recoveryCode: String?
        get() = folderKey?.let { index ->
            (deviceId.removePrefix("pc-") + index)
                .uppercase()
                .chunked(8)
                .joinToString("-")
        }

    /** Only checks that the text is shaped like an email address. */
    private fun looksLikeEmail(text: String) =
        text.length <= 120 && Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(text)

    /** Ask the server to mail [recoveryCode] to the address in [typed]. */
    fun emailCode(typed: String) {
        // Spaces around a pasted address are dropped before it is checked.
        val address = typed.trim()
        if (!looksLikeEmail(address))
            throw RestoreException("That doesn't look like an email address.")
        // Null when there is no [folderKey], so no code can be made.
        val code = recoveryCode
            ?: throw RestoreException("Windows didn't give a number for this PC, so there is no code.")
        call(
            Restore.serverUrl, Restore.serverToken, "recovery-mail",
            JSONObject().put("email", address).put("code", code).toString()
        )
    }

    /** Tell the server to keep [recoveryCode], or to forget it. */
    fun keepCode(keep: Boolean) {
        val code = recoveryCode
            ?: throw RestoreException("Windows didn't give a number for this PC, so there is no code.")
        call(
            Restore.serverUrl, Restore.serverToken,
            if (keep) "recovery-keep" else "recovery-forget",
            JSONObject().put("code", code).toString()
        )
    }

    /**
     * Read a typed recovery code back into the serial and the folder key it holds.
     * Null unless, leaving out separators, it is exactly 72 hex digits.
     */
    fun readRecovery(typed: String): Pair<String, String>? {
        // Dashes, spaces and other separators drop out, and case is folded because [recoveryCode]
        // is written in upper case.
        val code = typed.filter { it.isLetterOrDigit() }.lowercase()
        // A whole code is 32 digits of [deviceId] plus 40 of [folderKey], so 72; anything shorter
        // or longer is refused rather than guessed at.
        if (code.length != 8 + 64) return null
        if (code.any { it !in "0123456789abcdef" }) return null
        // The first 32 digits are the serial that [deviceId] hashed down to, given back its "pc-"
        // prefix; the last 40 are the [folderKey]. The code "AB12CD34-…" thus yields
        // "pc-ab12cd34…" and the key.
        return "pc-" + code.take(8 + 24) to code.drop(8 + 24)
    }

    /** Fetch the backup stored under a recovery [code], so an old PC can be carried over to a new one. */
    fun fetchOld(code: String): String {
        val (serial, key) = readRecovery(code)
            ?: throw RestoreException("That recovery code isn't complete.")
        // The old machine's serial and key replace this machine's own, so its backup is read.
        return call(Restore.serverUrl, Restore.serverToken, "get", serial = serial, key = key)
    }

    /**
     * Check that backups are reaching the server. Lists what is stored rather than fetching a
     * payload; throws when the last try failed, when nothing is stored, or when automatic
     * backups are on and the newest is a week old or more.
     */
    fun health(state: BackupState, now: Long = System.currentTimeMillis(), base: String = Restore.serverUrl, token: String = Restore.serverToken): String {
        val found = JSONObject(call(base, token, action = "list"))
            .optJSONArray("tvs")?.optJSONObject(0)
        // A failure counts only when a try came after the last success and its message isn't a
        // success message.
        if (state.lastMessage.isNotEmpty() &&
            !state.lastMessage.startsWith("Backed up") &&
            state.lastTry > state.lastTime
        ) {
            error("the last backup failed: ${state.lastMessage}".take(120))
        }
        if (found == null) error("nothing has been backed up yet")
        // Whole days, rounded down: 36 hours ago gives 1. A missing "time" reads as 0, which gives
        // a huge age.
        val days = (now - found.optLong("time")) / DAY
        // Only where automatic backups are on.
        if (state.auto && days >= 7) error("the newest backup is $days days old")
        // Zero or below also covers a server clock ahead of this one.
        return if (days <= 0) "saved in the last day" else "newest is $days day${if (days == 1L) "" else "s"} old"
    }

    /**
     * Whether an automatic backup is due: a day after the last one that worked, and at most one
     * try an hour.
     */
    fun due(state: BackupState, now: Long): Boolean =
        state.auto && now - state.lastTime >= DAY && now - state.lastTry >= RETRY

    /** Whether a backup of this install holds anything worth keeping: IPTV details or profiles. */
    fun worthKeeping(store: Store): Boolean = store.iptv.isComplete || store.profiles.isNotEmpty()
}
