package controly

import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * Starts downloading the cores and support files RetroArch is missing, showing progress
 * on screen, and answers at once with a line to show.
 */
fun downloadCores(model: AppModel): String {
    val retroArch = RetroArch.find(model.store.prefs.retroArch)
        ?: return "RetroArch isn't installed, or Controly TV can't find it."
    if (CoreDownload.running) return "The download is already going."
    thread(isDaemon = true, name = "core download") {
        val done = CoreDownload.run(retroArch, progress = { line -> SwingUtilities.invokeLater { model.setNotice(line) } })
        SwingUtilities.invokeLater { model.setNotice(done) }
    }
    return "Downloading the missing cores. This can take a few minutes."
}
