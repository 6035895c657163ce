/*
 * Compose effect cleanup that stops the player, without releasing it, on leaving composition.
 */
package controly

import androidx.compose.runtime.DisposableEffectResult

internal class CameraViewStopEffect(private val player: Player) : DisposableEffectResult {
    override fun dispose() = player.stop()
}
