/*
 * Answers the mirror receiver from the app model: lookups run through the model's web runner when
 * present, and session start and end go to the Swing event thread.
 */
package controly

import javax.swing.SwingUtilities

/** What the mirror receiver reaches from inside Controly. */
internal class AppMirrorHost(
    private val model: AppModel,
    private val mirror: PhoneMirror,
) : MirrorHost {

    /**
     * Falls back to running the job on the calling thread when model.web is null.
     */
    private fun <T> ui(job: () -> T): T = model.web.let { if (it != null) it.ui(job) else job() }

    override fun find(key: String): PairedPhone? = ui { model.store.phoneBook.find(key) }

    override fun stillPaired(id: String): Boolean = ui { model.store.phoneBook.has(id) }

    /**
     * An empty string means no refusal; the first failing check, in this order, wins.
     */
    override fun refusal(phone: PairedPhone): String = ui {
        when {
            !model.store.prefs.mirrorReceiver ->
                "Screen mirroring is switched off on the PC. Turn it on in Settings, Casting."
            model.store.profiles.isNotEmpty() && model.store.active == null ->
                "Choose who's watching on the PC first."
            model.handover?.isOpen == true ->
                "A game is open on the PC. Close it first."
            else -> ""
        }
    }

    override fun volume(): Int = model.allowedVolume

    override fun began(session: MirrorSession) {
        SwingUtilities.invokeLater { showMirror(model) }
    }

    override fun ended(session: MirrorSession) {
        SwingUtilities.invokeLater { mirror.look() }
    }
}
