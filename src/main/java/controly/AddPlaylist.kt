package controly

/** Adds an own playlist (a link, or a kept file) as a Free TV source; FreeTvConfig keeps at most 30. */
fun addPlaylist(model: AppModel, playlist: OwnPlaylist) {
    val config = model.store.freeTv
    model.store.saveFreeTv(config.copy(own = config.own + playlist))
    model.freeTv.forgetLoaded()
}
