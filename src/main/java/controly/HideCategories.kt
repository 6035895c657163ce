package controly

/** Saves the Free TV groups to leave out; the names arrive already cleaned. */
fun hideCategories(model: AppModel, names: Set<String>) {
    model.store.saveFreeTv(model.store.freeTv.copy(hidden = names))
    model.freeTv.forgetLoaded()
}
