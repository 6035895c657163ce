package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay

/**
 * The main window's body: joins the window to the model (stepping aside and coming back, the
 * radio, the volume, the remote's keys, the game pad), starts the clocks, and shows the licence
 * wall while the licence can't be used, else the TV itself.
 */
@Composable
fun FrameWindowScope.mainWindowContent(
    focusManager: Array<FocusManager?>,
    web: WebRemote,
    model: AppModel,
    wstate: WindowState,
    player: Player?,
    preview: Player?,
    controls: Controls,
) {
    focusManager[0] = LocalFocusManager.current
    val window = window
    remember(model, player, wstate) {
        model.stepAside = { wstate.isMinimized = true }
        model.comeBack = { restoreWindow(window, wstate) }
        model.stopRadio = { player?.stopRadio() }
        model.volumeChanged = { player?.setVolume(model.allowedVolume) }
        // The remote's keys and typing arrive as if pressed on this PC's keyboard.
        web.press = { key -> remoteKeys[key]?.let { code -> pressKey(window, code) } }
        web.type = { text ->
            val pin = model.pinKeys
            if (pin != null) text.forEach(pin) else text.forEach { typeChar(window, it) }
        }
        model.handover = GameHandover({ model.stepAside() }, { model.comeBack() }, { model.notice = it })
    }
    DisposableEffect(window) {
        val aside = AsideWindowAdapter(model)
        window.addWindowFocusListener(aside)
        onDispose { window.removeWindowFocusListener(aside) }
    }
    DisposableEffect(model) {
        InterruptOnDispose(watchControllers(model, { window.isFocused }) { action ->
            when (action) {
                PadAction.Home -> model.open(Section.Home)
                PadAction.Options -> HighlightedOptions.current?.invoke()
                // The shoulder buttons step through the tabs this profile may open.
                PadAction.PreviousTab, PadAction.NextTab -> {
                    val open = Section.entries.filter { model.canOpen(it) }
                    val step = if (action == PadAction.NextTab) 1 else open.size - 1
                    model.open(open[(open.indexOf(model.section) + step) % open.size])
                }
                else -> padKeys[action]?.let { pressKey(window, it) }
            }
        })
    }
    LaunchedEffect(wstate) { watchFullScreen(model, wstate) }
    LaunchedEffect(model) { runTimers(model) }
    val core = Licence.core
    LaunchedEffect(core) {
        // The licence is looked at again now and then, so a trial that ends or a code bought
        // elsewhere shows without a restart.
        while (true) {
            watchRefresh(core)
            delay(6 * 60 * 60 * 1000L)
        }
    }
    // The trial's welcome and last-day card, once each, while the TV can be used.
    val notice = core.notice
    LaunchedEffect(notice, core.usable) {
        if (notice != null && core.usable) model.show { TrialPopupContent(core, notice, model) }
    }
    if (model.store.prefs.voice) LaunchedEffect(model) { lookVoiceLoop(model) }
    LaunchedEffect(model) { watchRing(model) }
    Box(Modifier.fillMaxSize().background(Skin.def.base).hidePointerWhenStill()) {
        if (core.usable) TvScreen(model, web, player, preview, controls) else LicenceWall(core)
    }
}

/** The remote's keys, as this PC's keys. */
private val remoteKeys = mapOf(
    "up" to KeyEvent.VK_UP, "down" to KeyEvent.VK_DOWN, "left" to KeyEvent.VK_LEFT,
    "right" to KeyEvent.VK_RIGHT, "ok" to KeyEvent.VK_ENTER, "back" to KeyEvent.VK_ESCAPE,
)

/** The game pad's buttons, as this PC's keys. */
private val padKeys = mapOf(
    PadAction.Up to KeyEvent.VK_UP, PadAction.Down to KeyEvent.VK_DOWN, PadAction.Left to KeyEvent.VK_LEFT,
    PadAction.Right to KeyEvent.VK_RIGHT, PadAction.Ok to KeyEvent.VK_ENTER, PadAction.Back to KeyEvent.VK_ESCAPE,
)

private fun target(window: java.awt.Window): java.awt.Component =
    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: window.mostRecentFocusOwner ?: window

private fun pressKey(window: java.awt.Window, code: Int) {
    val to = target(window)
    val now = System.currentTimeMillis()
    val char = if (code == KeyEvent.VK_ENTER) '\n' else KeyEvent.CHAR_UNDEFINED
    to.dispatchEvent(KeyEvent(to, KeyEvent.KEY_PRESSED, now, 0, code, char))
    to.dispatchEvent(KeyEvent(to, KeyEvent.KEY_RELEASED, now, 0, code, char))
}

private fun typeChar(window: java.awt.Window, c: Char) {
    val to = target(window)
    to.dispatchEvent(KeyEvent(to, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c))
}
