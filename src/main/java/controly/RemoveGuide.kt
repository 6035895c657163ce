package controly

/** Takes a guide off the Free TV list. */
fun removeGuide(model: AppModel, id: String) {
    val config = model.store.freeTv
    model.store.saveFreeTv(config.copy(guides = config.guides.filterNot { it.id == id }))
    model.freeTv.forgetLoaded()
}
