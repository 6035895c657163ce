package controly

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi

/**
 * Composes the TV behind the licence wall with the window's own key handling. The season's snow
 * and leaves never stop moving, so the test's time moves only when the test says.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showTv(model: AppModel, player: Player? = null, controls: Controls = Controls()) {
    mainClock.autoAdvance = false
    val web = WebRemote(model)
    setContent {
        val focus = LocalFocusManager.current
        Box(
            Modifier.onPreviewKeyEvent { windowKey(it, model, player, controls) }
                .onKeyEvent { moveHighlight(it, focus, if (model.popups.isNotEmpty()) model.popupEntry else null, model.popupHasHighlight) },
        ) { TvScreen(model, web, player, null, controls) }
    }
}
