package controly

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import org.json.JSONObject

/** Read Ring's saved sign-in. Everything but the key comes back as it is. */
fun Store.getRing(): RingAccount {
    val o = ringJson
    // Motion alerts are off unless saved, and pictures are on unless saved.
    return RingAccount(Secrets.unlock(o.optString("t")), o.optString("h"), o.optBoolean("m"), o.optBoolean("s", true))
}

/** Save Ring's sign-in, with the key locked. */
fun Store.saveRing(account: RingAccount) {
    ringJson = JSONObject()
        .put("t", Secrets.lock(account.token)).put("h", account.hardwareId)
        .put("m", account.motion).put("s", account.snapshot)
}

/** Runs the block on the Swing event thread and hands back its result. */
private fun <T> onScreen(block: () -> T): T {
    // invokeAndWait throws if called from the event thread itself, so the block runs directly
    // there.
    if (SwingUtilities.isEventDispatchThread()) return block()
    var result: Result<T>? = null
    // invokeAndWait would wrap an exception from the block; catching it here lets getOrThrow
    // rethrow the original on the calling thread.
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    // invokeAndWait returns only after the block has run, so result is always set here.
    return result!!.getOrThrow()
}

/**
 * Sign in to Ring, and say what to do next: a message to show, and whether
 * the code Ring sent is still wanted.
 */
fun ringSignIn(store: Store, email: String, password: String, code: String?): Pair<String, Boolean> {
    // The saved hardware id is reused so Ring sees one device across the password step and the
    // code step. A new UUID is made only when none is saved.
    val hardware = onScreen { store.getRing().hardwareId }.ifEmpty { UUID.randomUUID().toString() }
    return when (val answer = RingClient.signIn(hardware, email, password, code)) {
        is RingSignIn.Done -> {
            onScreen { store.saveRing(store.getRing().copy(hardwareId = hardware, token = answer.refreshToken)) }
            "Signed in to Ring." to false
        }
        is RingSignIn.NeedsCode -> {
            // The hardware id is saved now so the later call that carries the code sends the same
            // id.
            onScreen { store.saveRing(store.getRing().copy(hardwareId = hardware)) }
            answer.hint to true
        }
        // Keep the code field shown when a code was given and still failed.
        is RingSignIn.Failed -> answer.message to (!code.isNullOrBlank())
    }
}

/**
 * Ask if Ring has a bell ringing, about every five seconds, on the IO dispatcher.
 */
suspend fun watchRing(model: AppModel) = withContext(Dispatchers.IO) {
    var client: RingClient? = null
    var clientToken = ""
    var names = emptyMap<String, String>()
    var namesAt = 0L
    val seen = HashSet<String>()
    var primed = false

    while (isActive) {
        val account = onScreen { model.store.getRing() }
        if (account.token.isEmpty()) {
            RingState.status = "Not connected"
            client = null
            delay(15_000); continue
        }
        try {
            if (client == null || account.token != clientToken) {
                clientToken = account.token
                client = RingClient(account.hardwareId, clientToken) {
                    // Updating clientToken means the check above won't rebuild the client when the
                    // refreshed key is saved.
                    clientToken = it
                    onScreen { model.store.saveRing(model.store.getRing().copy(token = it)) } // keep the key Ring hands back
                }
                names = emptyMap(); seen.clear(); primed = false  // a fresh sign-in starts with what's already there
            }
            val ring = client!!
            // Device names are fetched again once they are more than 10 minutes old (600,000 ms).
            // If the account has no devices, the map stays empty and is fetched on every pass.
            if (names.isEmpty() || System.currentTimeMillis() - namesAt > 10 * 60_000) {
                names = ring.devices(); namesAt = System.currentTimeMillis()
                RingState.devices = names.values.toList()
            }
            val current = ring.activeDings()
            for (ding in current) {
                if (!seen.add(ding.id)) continue // each ding gives one alert
                if (!primed) continue            // the first look only primes what was already ringing, so a restart doesn't fire old alerts
                val press = ding.kind == "ding"
                if (press || (ding.kind == "motion" && account.motion)) {
                    val name = names[ding.deviceId] ?: "Doorbell"
                    // Wait a moment before asking the camera for its picture, then show the alert.
                    thread(isDaemon = true) {
                        // Uses the picture setting read at the start of this pass.
                        val shown = if (account.snapshot) {
                            // If the picture can't be decoded, the alert is still shown, just
                            // without it.
                            Thread.sleep(1500); ring.snapshot(ding.deviceId)
                                ?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
                        } else null
                        // The model is changed only on the Swing event thread.
                        SwingUtilities.invokeLater { model.ringDoorbell(DoorbellAlert(name, if (press) "Someone is at the door." else "Movement at the door.", shown)) }
                    }
                }
            }
            if (!primed) primed = true
            if (seen.size > 500) seen.clear() // keep the set from growing without end
            // For example, "Watching 1 device" or "Watching 3 devices".
            RingState.status = "Watching ${names.size} device" + if (names.size == 1) "" else "s"
            delay(5_000)
        } catch (e: RingAuthException) {
            RingState.status = e.message ?: "Ring signed this PC out. Sign in again."
            // Clearing the key sends the next pass to the "Not connected" branch until the user
            // signs in again.
            onScreen { model.store.saveRing(model.store.getRing().copy(token = "")) }
            client = null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            RingState.status = "Can't reach Ring. Retrying..."
            // The client is kept, so a network failure only waits and tries again.
            delay(30_000)
        }
    }
}

@Composable
fun RingPanel(model: AppModel) {
    val account = model.store.getRing()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var wantsCode by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Panel(720.dp) {
        PanelTitle("🔔  Ring doorbell")
        Text(
            "This uses Ring's own service in an unofficial way, so it can stop working. Only Ring's key is kept, locked by Windows, never your password.",
            fontSize = 15.sp, color = Skin.soft,
        )

        if (account.token.isEmpty()) {
            // Typed text is capped: 120 characters for the email, 100 for the password and 12 for
            // the code.
            TextEntry(email, { email = it.take(120) }, "Ring email address")
            TextEntry(password, { password = it.take(100) }, "Ring password", secret = true)
            if (wantsCode) {
                TextEntry(code, { code = it.take(12) }, "The code Ring sent")
            }
            ActionButton("Sign in", enabled = !busy && email.isNotBlank() && password.isNotEmpty()) {
                busy = true; said = "Asking Ring..."
                scope.launch {
                    val (message, asking) = withContext(Dispatchers.IO) {
                        // A blank code is sent as null, so a first attempt goes without one.
                        ringSignIn(model.store, email, password, code.ifBlank { null })
                    }
                    said = message; wantsCode = asking
                    if (model.store.getRing().token.isNotEmpty()) password = "" // clear it only when the key really is saved
                    busy = false
                }
            }
        } else {
            Text(RingState.status + RingState.devices.joinToString("") { "\n• $it" }, color = Color.White, fontSize = 15.sp)
            SettingRow("Pop up for movement too", onOff(account.motion)) {
                model.store.saveRing(account.copy(motion = !account.motion))
            }
            SettingRow("Show a picture", onOff(account.snapshot)) {
                model.store.saveRing(account.copy(snapshot = !account.snapshot))
            }
            ActionButton("Sign out of Ring") { model.store.saveRing(account.copy(token = "")) }
        }

        if (said.isNotEmpty()) Text(said, fontSize = 15.sp, color = Skin.accent)
        ActionButton("Done") { model.closePopup() }
    }
}
