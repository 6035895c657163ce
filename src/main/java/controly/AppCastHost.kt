/*
 * Connects the casting service to the app model, showing casts and applying volume changes on the
 * Swing event thread; volume reads go straight to the model.
 */
package controly

import javax.swing.SwingUtilities

/** What the casting service reaches from inside Controly. */
internal class AppCastHost(private val model: AppModel) : CastHost {
    override fun show(request: CastRequest) {
        SwingUtilities.invokeLater { showCast(model, request) }
    }

    override fun volume(): Int = model.allowedVolume

    override fun setVolume(percent: Int) {
        SwingUtilities.invokeLater {
            model.changeVolume(percent)
            model.volumeChanged()
        }
    }
}
