package controly

/**
 * Erases this TV: stops what plays and what serves, deletes its settings, and starts the program
 * again as new.
 */
fun resetApp(model: AppModel) {
    model.watching = null
    model.mirroring.close()
    model.web?.stop()
    model.casting.stop()
    Recorder.stopAll()
    model.store.erase()
    model.startAgain()
}
