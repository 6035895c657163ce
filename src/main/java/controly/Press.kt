package controly

import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/** Presses a home button: the call goes out off the UI thread, and its answer shows as a notice. */
fun press(model: AppModel, button: HomeButton) {
    thread(isDaemon = true, name = "home-button") {
        val (_, said) = HomeButtons.call(button)
        SwingUtilities.invokeLater { model.notice = said }
    }
}
