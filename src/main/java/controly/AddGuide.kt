package controly

/** Puts a fetched guide on the Free TV list and makes the page read the guides again. */
fun addGuide(model: AppModel, link: GuideLink) {
    val config = model.store.freeTv
    model.store.saveFreeTv(config.copy(guides = (config.guides + link).take(MAX_GUIDES)))
    model.freeTv.forgetLoaded()
}
