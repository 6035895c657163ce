package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import javax.swing.SwingUtilities

/**
 * Joins casting to the window: the receiver runs while its switch is on, and
 * while a cast video plays the sender can pause, resume, stop and seek it and
 * reads back where it is.
 */
@Composable
fun CastPlayback(model: AppModel, player: Player?) {
    val on = model.store.prefs.castReceiver
    LaunchedEffect(on) { if (on) model.casting.start(model) else model.casting.stop() }
    val cast = model.watching?.takeIf { it.isCast() }
    if (cast != null && player != null) {
        DisposableEffect(cast, player) {
            CastState.control = { command ->
                // Commands come on the receiver's threads; the player is only touched on the UI one.
                SwingUtilities.invokeLater {
                    when (command) {
                        CastCommand.Pause -> if (player.playing) player.togglePause()
                        CastCommand.Resume -> if (!player.playing) player.togglePause()
                        CastCommand.Stop -> if (model.watching == cast) model.watching = null
                        is CastCommand.Seek -> player.seekTo(command.ms)
                    }
                }
            }
            onDispose { CastState.reset() }
        }
        val transport = when {
            player.playing -> "PLAYING"
            player.buffering -> "TRANSITIONING"
            else -> "PAUSED_PLAYBACK"
        }
        val position = player.position
        val length = player.length
        SideEffect {
            CastState.transport = transport
            CastState.positionMs = position
            CastState.durationMs = length
        }
    }
}
