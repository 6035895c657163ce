package controly

import androidx.compose.runtime.DisposableEffectResult

/**
 * Setting cameraFull to null clears the full-size camera when this leaves composition.
 */
internal class CamerasScreenCameraFullEffect(private val model: AppModel) : DisposableEffectResult {
    override fun dispose() = run { model.cameraFull = null }
}
