package controly

/** Switches one community channel list on or off. */
fun switchList(model: AppModel, id: String, on: Boolean) {
    val config = model.store.freeTv
    model.store.saveFreeTv(config.copy(lists = if (on) config.lists + id else config.lists - id))
    model.freeTv.forgetLoaded()
}
