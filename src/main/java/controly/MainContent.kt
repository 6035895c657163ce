/*
 * Builds the app's windows from the shared model: a borderless, always-on-top doorbell popup while
 * a ring is pending, and the borderless main window. Shutdown is wired into the model, where
 * closeNow tears everything down at once and quit first asks for confirmation while recordings or
 * scheduled items remain. Startup work runs once through effects. Key input goes first to a
 * preview handler, then to a focus-move handler that shares a one-slot FocusManager holder with
 * the window content.
 */
package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

@Composable
fun MainContent(
    model: AppModel, player: Player?, store: Store, preview: Player?, web: WebRemote,
    thisApplication: ApplicationScope, windowIcon: Painter, controls: Controls
) {
        // Doorbell popup in the bottom-right corner, shown while a ring is pending.
        model.doorbell?.let { ring ->
            val pos = WindowPosition(Alignment.BottomEnd)
            val chime = rememberWindowState(width = 460.dp, height = 360.dp, position = pos)
            // Closing the popup only clears the pending ring, so on the next composition the let
            // block is skipped and the window disappears.
            val keep = { model.doorbell = null }
            Window(
                onCloseRequest = remember(model) { keep },
                state = chime, title = "Doorbell", icon = windowIcon,
                undecorated = true, resizable = false, focusable = false, alwaysOnTop = true,
            ) { Doorbell(ring, model, preview) }
        }

        // The placement is read from fullScreen when this state is first remembered.
        val wstate = rememberWindowState(
            width = 1280.dp, height = 720.dp,
            placement = if (model.fullScreen) WindowPlacement.Fullscreen else WindowPlacement.Floating,
        )

        // A Unit key makes both effects run once on first composition and not again on
        // recomposition.
        LaunchedEffect(Unit) { model.advertise() }

        LaunchedEffect(Unit) { model.loadStartup() }

        // Finish: persist the position of the video being watched, stop and release
        // the players, stop mirroring, the web remote, casting, voice and recordings,
        // save and exit.
        val finish: () -> Unit = remember(model, player, store, preview, web, thisApplication) {
            {
                (model.watching as? Watching.Video)?.let { video ->
                    if (player != null && player.length > 0) store.saveProgress(video, player.position, player.length)
                }
                // Progress is saved above only when the length is positive. Playback is then
                // stopped before the players are released.
                player?.stop()
                preview?.stop(); preview?.release()
                player?.release()
                model.mirroring.close()
                web.stop()
                model.casting.stop()
                model.voice.stop()
                Recorder.stopAll()
                // Saving happens after everything has stopped, just before the process exits.
                store.save()
                thisApplication.exitApplication()
            }
        }
        // Closing asks first while anything is being recorded, downloaded or
        // scheduled; otherwise it finishes right away.
        val close: () -> Unit = remember(model, finish, wstate) {
            {
                // For example, 2 running and 0 scheduled gives "2 things are still being recorded
                // or downloaded.", while 0 running and 3 scheduled gives the "Nothing will be
                // recorded" message.
                val saving = Recorder.running.size
                val waiting = model.store.scheduled.size
                if (saving == 0 && waiting == 0) finish() else {
                    // The window is restored and other popups are cleared so the confirmation menu
                    // can be seen.
                    wstate.isMinimized = false
                    model.popups.clear()
                    menu(model,
                        if (saving == 1) "Something is still being recorded or downloaded." else
                            if (saving > 1) "$saving things are still being recorded or downloaded." else
                            "Nothing will be recorded while Controly TV is closed.",
                        "Stop and close" to finish
                    )
                }
            }
        }
        // These are reassigned on every composition, so the model always holds the current
        // remembered lambdas.
        model.quit = close
        model.closeNow = finish
        Recorder.onEnded = remember(model) { { note: String -> model.notice = note } }

        // Lets the rest of the app minimise the main window.
        model.minimise = remember(wstate) { { wstate.isMinimized = true } }

        // The single array slot is a mutable holder, passed both to HighlightMoveHandler and to
        // mainWindowContent.
        val focusManager = remember { arrayOfNulls<FocusManager>(1) }

        val onKey = remember(model, player, controls) { WindowKeyHandler(model, player, controls) }

        val onFocusEvent = remember(focusManager, model) { HighlightMoveHandler(focusManager, model) }

        // onPreviewKeyEvent sees keys before the focused content does, and onKeyEvent receives
        // only the keys left unconsumed.
        Window(close, wstate,
            title = "Controly TV", icon = windowIcon, undecorated = true,
            onPreviewKeyEvent = onKey,
            onKeyEvent = onFocusEvent) {
            mainWindowContent(focusManager, web, model, wstate, player, preview, controls)
        }

    }
