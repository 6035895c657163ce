package controly

/**
 * Runs [action] once the main PIN is given, as the web remote asks for it before a recording is
 * taken away; with no PIN set, the TV's owner is at the TV, as Settings opens without one.
 */
fun withMainPin(model: AppModel, title: String, action: () -> Unit) {
    val store = model.store
    if (store.hasPin) askPin(model, title, { store.checkPin(it) }, action) else action()
}
