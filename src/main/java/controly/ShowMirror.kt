package controly

/**
 * Shows the phone that just took the seat. Runs on the Swing event thread.
 */
fun showMirror(model: AppModel) {
    model.wake()
    // The phone's screen takes over, so popups and a cast picture give way.
    model.popups.clear()
    model.casting.picture = null
    model.mirroring.look()
}
