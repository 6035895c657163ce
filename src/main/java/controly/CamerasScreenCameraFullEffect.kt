package controly

import androidx.compose.runtime.DisposableEffectResult

/**
 * Passing null to setCameraFull clears the full-size camera when this leaves composition.
 */
private class CamerasScreenCameraFullEffect(private val model: AppModel) : DisposableEffectResult {
    override fun dispose() = model.setCameraFull(null)
}
