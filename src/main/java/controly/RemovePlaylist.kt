package controly

/** Takes an own playlist off the Free TV sources. */
fun removePlaylist(model: AppModel, id: String) {
    val config = model.store.freeTv
    model.store.saveFreeTv(config.copy(own = config.own.filterNot { it.id == id }))
    model.freeTv.forgetLoaded()
}
