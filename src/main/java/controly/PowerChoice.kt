/*
 * Lists the power actions, each pairing a menu label and confirmation title for powerQuestion with
 * shutdown.exe arguments passed to PowerControls.run.
 */
package controly

/** The machine-level choices, in the order they are listed. */
enum class PowerChoice(val label: String, val title: String, val command: List<String>) {
    Restart("Restart Windows", "Restart this PC?", listOf(
        "shutdown.exe", "/r", "/t", "5", "/c", "Controly TV is restarting this PC",
    )),
    /**
     * No delay or message here; askPower shows a notice instead of closing.
     */
    Hibernate("Hibernate Windows", "Hibernate this PC?", listOf("shutdown.exe", "/h")),
    Shutdown("Shut down Windows", "Shut down this PC?", listOf(
        "shutdown.exe", "/s", "/t", "5", "/c", "Controly TV is shutting this PC down",
    )),
}
