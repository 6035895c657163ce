package controly

/** Shows ([show]) or hides the categories [ids] of [kind]; the others stay as they were. */
internal fun showCategories(store: Store, kind: IptvKind, ids: List<String>, show: Boolean) {
    val now = store.hidden[kind].orEmpty()
    store.saveHidden(store.hidden + (kind to if (show) now - ids.toSet() else now + ids))
}
