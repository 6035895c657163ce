package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LicenceCore(
    private val file: File,
    private val device: String,
    private val publicKeyBase64: String = PUBLIC_KEY,
    private val base: String = "https://vendor.example/api/licence/",
    private val now: () -> Long = { System.currentTimeMillis() },
    private val post: (String, JSONObject) -> JSONObject = { p, b -> defaultPost(base + p, b) },
    private val version: String = "",
) {
    var state: LicenceState by mutableStateOf(LicenceState.Checking)
        private set

    var message: String by mutableStateOf("")
        private set

    // Which on-screen reminders have been dismissed.
    private var welcomed by mutableStateOf(false)
    private var warned by mutableStateOf(false)

    // On disk: the signed token and code, plus `seen`, the latest time observed
    // locally or from the server. `seen` only ever moves forward, so moving the
    // clock back buys nothing.

    private var token = ""
    private var code = ""
    private var seen = 0L
    private var asked = 0L

    // A missing or unreadable file leaves the defaults, so the state starts as NeedsInternet.
    init {
        runCatching {
            val root = JSONObject(file.readText())
            token = root.optString("token")
            seen = root.optLong("seen")
            code = root.optString("code")
            welcomed = root.optBoolean("welcomed")
        }
        state = evaluate()
    }

    // Where "Buy" opens, carrying this PC so checkout can prefill it.
    val buyUrl: String get() = "$BUY_PAGE?d=$device"

    // What the trial line shows, or nothing once the licence is full / over.
    val notice: TrialNotice?
        get() {
            val trial = state as? LicenceState.Trial ?: return null

            // On the last day only LastDay can show, and the welcome is skipped.
            return if (trial.daysLeft <= 1) {
                if (warned) null else TrialNotice.LastDay
            } else if (!welcomed) TrialNotice.Welcome else null
        }

    fun dismissNotice() {
        val trial = state as? LicenceState.Trial ?: return

        // `warned` is not saved, so the last-day notice returns on the next launch.
        if (trial.daysLeft <= 1) warned = true

        if (!welcomed) {
            welcomed = true
            save()
        }
    }

    // True only for a forever licence.
    val licensed: Boolean get() = state == LicenceState.Licensed

    // The app may be used right now.
    val usable: Boolean get() = state != LicenceState.Expired && state != LicenceState.NeedsInternet

    // Write failures are ignored; the values in memory stay as they are.
    private fun save() {
        runCatching {
            file.parentFile?.mkdirs()

            file.writeText(JSONObject()
                .put("token", token)
                .put("seen", seen)
                .put("code", code)
                .put("welcomed", welcomed)
                .toString()
            )
        }
    }

    // One honest line about where the licence stands.
    fun summary(): String = when (val s = state) {
        LicenceState.Licensed -> "Full licence: yours for life"
        is LicenceState.Trial -> "Free trial: ${s.daysLeft} ${if (s.daysLeft == 1) "day" else "days"} left"
        LicenceState.Expired -> "Free trial ended"
        LicenceState.NeedsInternet -> "Waiting for the internet to start the free trial"
        LicenceState.Checking -> "Checking..."
    }

    // Re-derive the state from whatever is saved. No network.
    fun evaluate(): LicenceState {
        val s = work()

        state = s

        return s
    }

    private fun work(): LicenceState {
        // A missing, unreadable or badly signed token means no trial has started yet, so it reads
        // as NeedsInternet rather than Expired.
        val t = verify(token) ?: return LicenceState.NeedsInternet

        // A token signed for another device counts as no token at all.
        if (t.device != device) return LicenceState.NeedsInternet

        // Local time can be changed, so never let the clock run backwards.
        val current = maxOf(now(), seen)

        // Only write the file when `seen` actually moves forward.
        if (current > seen) {
            seen = current

            save()
        }

        if (t.kind == "full") return LicenceState.Licensed

        // Rounds up, so any part of a day counts as a whole one: 1.5 days to the end (129,600,000
        // ms) gives (129,600,000 + 86,399,999) / 86,400,000 = 2.
        return if (current >= t.end) LicenceState.Expired else LicenceState.Trial(((t.end - current + DAY - 1) / DAY).toInt())
    }

    fun verify(text: String): LicenceToken? = runCatching {
        val cut = text.split('.')

        // Token format is "body.signature", with exactly one dot.
        require(cut.size == 2)

        val body = cut[0]; val signature = cut[1]

        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64decode(publicKeyBase64)))

        val check = Signature.getInstance("SHA256withECDSA")

        check.initVerify(key)

        // The signature covers the base64 body text as it stands, not the decoded JSON.
        check.update(body.toByteArray())

        if (!check.verify(b64decode(signature))) return@runCatching null

        val json = JSONObject(String(b64decode(body)))

        // Missing fields come back as "" or 0.
        LicenceToken(json.optString("t"), json.optString("d"), json.optLong("s"), json.optLong("e"))
    }.getOrNull()

    private fun about(): JSONObject = JSONObject().put("device", device).put("platform", "windows").put("version", version)

    private fun accept(reply: JSONObject): Boolean {
        val fresh = reply.optString("token")

        // A reply without a token that verifies changes nothing, so an error reply never
        // overwrites the saved licence.
        if (verify(fresh) == null) return false

        token = fresh

        val c = reply.optString("code")

        // A blank code keeps the one already held.
        if (c.isNotBlank()) code = c

        val time = reply.optLong("now")

        // Server time can only push `seen` forward, never back.
        if (time > seen) seen = time

        save()

        state = evaluate()

        return true
    }

    // Reach for this licence. State changes only on a key that checks out.
    fun refresh() {
        message = ""

        runCatching {
            if (state == LicenceState.Licensed) return

            // Try "check" first so a token the server already holds is reused before a trial is
            // asked for.
            if (accept(post("check", about()))) return

            val t = post("trial", about())

            // The message is set only when the trial request also fails to give a token.
            if (!accept(t)) message = t.optString("error", "The licence server gave an unexpected reply.")
        }.onFailure {
            // Network failure: report it and re-derive the state from what is saved.
            message = "Couldn't reach vendor.example. Check this PC is online."
            state = evaluate()
        }
    }

    // Asks the server whether a purchase has landed, at most once every CHECK_GAP ms.
    fun checkPurchase(): Boolean {
        // `asked` is set before the call, so even a failing server is asked at most once every
        // CHECK_GAP ms; errors are swallowed.
        if (!licensed && now() - asked >= CHECK_GAP) {
            asked = now()

            runCatching { accept(post("check", about())) }
        }

        return licensed
    }

    // Redeem a code from an email.
    fun activate(typed: String): String? {
        if (typed.isBlank()) return "Type the code from your email."

        return runCatching {
            val reply = post("activate", about().put("code", typed.trim()))

            if (accept(reply)) {
                // Keep the trimmed code that was typed, whatever code the reply carried.
                code = typed.trim()

                save()

                null
            } else {
                reply.optString("error", "The licence server gave an unexpected reply.")
            }
        }.getOrElse { "Couldn't reach vendor.example. Check this PC is online." }
    }

    // Give up this computer's place.
    fun deactivate(): String? = runCatching {
        val reply = post("deactivate", JSONObject().put("code", code).put("device", device))

        // Any reply without "error" clears the token and code, which leaves the state at
        // NeedsInternet.
        if (reply.has("error")) return@runCatching reply.optString("error")

        token = ""
        code = ""

        save()

        state = evaluate()

        null
    }.getOrElse { "Couldn't reach vendor.example. Check this PC is online." }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 ms.
         */
        const val DAY = 86_400_000L

        /**
         * 4 seconds.
         */
        const val CHECK_GAP = 4_000L

        const val BUY_PAGE = "https://vendor.example/buy"

        // Key that checks the signatures on licence tokens.
        const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErbA4zmoC0QGWt71un2p+M9wo44kR2UUq0S4gTXfGqog8gmc1uucLQy7x7tAJikxvzy2T8Pp3osTaWwL9zHLQLg=="

        private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

        // A reply that isn't JSON still ends as a clean message, never a crash.
        fun defaultPost(url: String, body: JSONObject): JSONObject = http.newCall(
            Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        ).execute().use { reply ->
            runCatching { JSONObject(reply.body?.string().orEmpty()) }
                .getOrDefault(JSONObject().put("error", "Unexpected reply (${reply.code})"))
        }

        // SHA-256 of the machine ID, as lowercase hex.
        fun deviceHash(machine: String): String = MessageDigest.getInstance("SHA-256")
            .digest("controly-licence:$machine".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
