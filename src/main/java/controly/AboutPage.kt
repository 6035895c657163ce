/*
 * Gathers a snapshot of app settings into a HealthInput, runs the health check on an IO thread
 * when the settings row is tapped, and then shows the returned JSON report. The snapshot is taken
 * on the calling thread before the work starts. The report state drives a copy row, one coloured
 * line per check and one per fact.
 */
package controly

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Collects what the health check looks at from the current app state.
fun AppModel.healthInput(): HealthInput {
    // Copied into a local value so the null check below still holds for the reads of running and
    // addresses.
    val remote = web
    return HealthInput(
        version = AppUpdater.currentName,
        update = update.available?.let { "Version ${it.name} is ready to install" } ?: update.message,
        iptvAddress = if (store.iptv.isComplete) store.iptv.baseUrl else "",
        folders = store.folders.map { it.name to it.path },
        dataFolder = store.folder,
        webRemote = if (store.prefs.webRemote && remote != null && remote.running) {
            // If there are no addresses, joinToString gives "" and the fallback text is used
            // instead; an empty string here means the remote is off.
            remote.addresses().joinToString().ifBlank { "On, but not on a home network" }
        } else "",
        profiles = store.profiles.size,
        cameras = store.cameras.cameras,
        crashes = CrashLog.files.list(),
        backup = store.backup.takeIf {
            // Backup details are included only when codes can be used, backup has run or is
            // automatic, and the backup is worth keeping; otherwise the value is null.
            Restore.canUseCodes && (it.auto || it.lastTime > 0) && OnlineBackup.worthKeeping(store)
        },
    )
}

// Runs the health check on demand; the settings are read when the button is pressed.
@Composable
internal fun HealthCheckRows(model: AppModel) {
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var running by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The running flag ignores taps while a check is in progress, so only one check runs at a
    // time.
    val run = {
        if (!running) {
            running = true
            val input = model.healthInput()
            scope.launch {
                // The report is set back on the composition's scope after the IO work returns,
                // which redraws the rows below.
                report = withContext(Dispatchers.IO) { Health.run(input) }
                running = false
            }
        }
        Unit
    }
    SettingRow(
        title = "Run a health check",
        detail = if (running) "Checking, this takes a few seconds..." else "This PC and the services it uses",
        onClick = run,
    )
    // Returns early until the first report arrives, so the copy row and the results stay hidden.
    val shown = report ?: return
    val clipboard = LocalClipboardManager.current
    SettingRow(
        title = "Copy the results",
        detail = "No names, addresses or passwords, so they are safe to send to someone",
        onClick = {
            clipboard.setText(AnnotatedString(shown.optString("report")))
            model.notice = "The results are copied."
        },
    )
    // getJSONArray throws if the key is missing, unlike the opt calls used elsewhere.
    val checks = shown.getJSONArray("checks")
    for (i in 0 until checks.length()) {
        val check = checks.getJSONObject(i)
        val ok = check.optBoolean("ok")
        // Advice is only added when the check gives some
        val advice = check.optString("advice").takeIf { it.isNotBlank() }?.let { "\nTry this: $it" } ?: ""
        HealthLine(
            "${if (ok) "✓" else "✗"}  ${check.optString("name")}:  ${check.optString("detail")}$advice",
            if (ok) Color(0xFF9BE3A8) else Color(0xFFFF8A8A),
        )
    }
    val facts = shown.getJSONArray("facts")
    for (i in 0 until facts.length()) {
        val fact = facts.getJSONObject(i)
        // Any state other than "bad" or "warn", including a missing one, is shown in white.
        val colour = when (fact.optString("state")) {
            "bad" -> Color(0xFFFF8A8A)
            "warn" -> Skin.accent
            else -> Color.White
        }
        HealthLine("${fact.optString("name")}:  ${fact.optString("value")}", colour)
    }
}

@Composable
private fun HealthLine(text: String, colour: Color) {
    Text(text = text, color = colour, fontSize = 15.sp, modifier = Modifier.width(620.dp))
}
