/*
 * Compose effect cleanup that sets model.camerasShowing to false on leaving composition.
 */
package controly

import androidx.compose.runtime.DisposableEffectResult

internal class CamerasScreenHideEffect(private val model: AppModel) : DisposableEffectResult {
    override fun dispose() {
        model.camerasShowing = false
    }
}
