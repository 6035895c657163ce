package controly

import javax.swing.SwingUtilities

/**
 * What actually stops, if the machine is asked to power down right now.
 *
 * Mentions running recordings or downloads and scheduled recordings only when
 * there are any.
 */
fun powerQuestion(choice: PowerChoice, recording: Int, scheduled: Int): String =
    buildList {
        add(choice.title)
        // Hibernating keeps the app open, so it is not closed afterwards either.
        if (choice != PowerChoice.Hibernate) add("Controly TV closes first.")
        // For example, Restart with 2 recordings reads "Restart this PC? Controly TV closes first.
        // 2 recordings or downloads in progress will stop."
        if (recording > 0) {
            add(if (recording == 1) "A recording or download in progress will stop."
                else "$recording recordings or downloads in progress will stop.")
        }
        if (scheduled > 0) add("Nothing scheduled will be recorded while the PC is off.")
    }.joinToString(" ")

/**
 * Asks to confirm the power choice, then runs it on a background thread and
 * reports back on the Swing thread.
 */
fun AppModel.askPower(
    choice: PowerChoice,
    power: PowerControls = ThisPower,
) {
    // Counted when the question is asked, not when it is confirmed.
    val recording = Recorder.running.size
    val scheduled = store.scheduled.size
    menu(
        this,
        powerQuestion(choice, recording, scheduled),
        choice.label to {
            // A daemon thread keeps the UI responsive and never holds the process open after
            // closeNow.
            Thread {
                val failure = power.run(choice)
                SwingUtilities.invokeLater {
                    when {
                        failure != null -> notice = failure
                        choice == PowerChoice.Hibernate -> notice = "Hibernating..."
                        else -> closeNow()
                    }
                }
            }.apply { isDaemon = true }.start()
        },
    )
}
