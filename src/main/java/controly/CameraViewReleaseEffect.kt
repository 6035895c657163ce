package controly

import androidx.compose.runtime.DisposableEffectResult

/**
 * When the effect leaves composition, the player is released rather than only stopped.
 */
private class CameraViewReleaseEffect(private val player: Player) : DisposableEffectResult {
    override fun dispose() = player.release()
}
