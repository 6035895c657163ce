package controly

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/* Clears the aside flag whenever the window regains focus. */
internal class AsideWindowAdapter(private val model: AppModel) : WindowAdapter() {
    /**
     * Only focus gain is handled; losing focus leaves aside unchanged here.
     */
    override fun windowGainedFocus(event: WindowEvent) { model.aside = false }
}
