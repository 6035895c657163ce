/*
 * Compose effect cleanup that releases the player on leaving composition.
 */
package controly

import androidx.compose.runtime.DisposableEffectResult

internal class CameraViewReleaseEffect(private val player: Player) : DisposableEffectResult {
    override fun dispose() = player.release()
}
