package controly

/** The channels the person signed in may see: hidden groups go, and for anyone under 18 adult ones too. */
fun freeForWatcher(model: AppModel, channels: List<FreeChannel>): List<FreeChannel> {
    val shown = model.store.freeTv.visible(channels)
    return if (model.maxAge < 18) shown.filterNot(M3u::isForAdults) else shown
}
