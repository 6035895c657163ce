package controly

/** Shows or hides one streaming app on the Free TV page. */
fun switchService(model: AppModel, id: String, on: Boolean) {
    val config = model.store.freeTv
    model.store.saveFreeTv(config.copy(services = if (on) config.services + id else config.services - id))
}
