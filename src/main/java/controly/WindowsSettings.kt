package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings › Windows, above the start-up rows: the screen saver, the power plan's screen-off and
 * sleep times, the screen mode (on the web page's own 15-second trial) and the volume keys.
 */
@Composable
fun WindowsSettings(model: AppModel, web: WebRemote, controls: PcControls = ThisPc) {
    val row = Modifier.fillMaxWidth()
    val scope = rememberCoroutineScope()
    // Every change bumps this so what Windows holds is read again, off the UI thread.
    var changes by remember { mutableStateOf(0) }
    var saver by remember { mutableStateOf<Boolean?>(null) }
    var times by remember { mutableStateOf(emptyMap<PowerSetting, PowerTimes?>()) }
    var mode by remember { mutableStateOf<ScreenMode?>(null) }
    var modes by remember { mutableStateOf(emptyList<ScreenMode>()) }
    LaunchedEffect(changes) {
        withContext(Dispatchers.IO) {
            saver = controls.screensaverOn()
            times = PowerSetting.entries.associateWith { controls.powerTimes(it) }
            mode = controls.currentMode()
            modes = controls.screenModes()
        }
    }
    val done: (Boolean) -> Unit = { ok ->
        if (!ok) model.notice = "Windows wouldn't make that change."
        changes++
    }
    fun minutes(m: Int?) = when (m) { null -> "—"; 0 -> "Never"; else -> "$m min" }

    SettingsHeading("SCREEN AND POWER")
    SettingRow("Windows' screen saver", saver?.let(::onOff) ?: "—", row) {
        saver?.let { done(controls.setScreensaver(!it)) }
    }
    PowerSetting.entries.forEach { setting ->
        val now = times[setting]
        listOf(true to "plugged in", false to "on battery").forEach { (pluggedIn, power) ->
            val minutes = if (pluggedIn) now?.pluggedIn else now?.onBattery
            SettingRow("${setting.title}, $power", minutes(minutes), row) {
                if (minutes != null) scope.launch {
                    val next = minuteChoices.cycle(minutes)
                    done(withContext(Dispatchers.IO) { controls.setPower(setting, pluggedIn, next) })
                }
            }
        }
    }
    SettingRow("Screen mode", mode?.label ?: "—", row, "A new mode goes back by itself unless you keep it") {
        val said: (() -> Unit) -> Unit = { job ->
            runCatching(job).exceptionOrNull()?.let { model.notice = it.message }
            changes++
        }
        model.menu("Screen mode", *modes.map { tried ->
            tried.label to fun() {
                runCatching { web.pc.tryResolution(tried.label) }.onFailure { model.notice = it.message }.onSuccess {
                    val seconds = it.getInt("seconds")
                    // Read again once the trial has gone back by itself.
                    scope.launch { delay(seconds * 1000L + 500); changes++ }
                    model.menu(
                        "Keep ${tried.label}? The screen goes back by itself in $seconds seconds.",
                        "Keep it" to { said { web.pc.keepResolution() } },
                        "Go back" to { said { web.pc.revertResolution() } },
                    )
                }
                changes++
            }
        }.toTypedArray())
    }

    SettingsHeading("SOUND")
    SoundKey.entries.forEach { key -> SettingRow(key.name, null, row) { controls.press(key) } }
}
