package controly

/** Searches the library and drops movies and series the profile's age limit does not allow;
 *  live channels are always kept. Ratings are fetched first unless the limit is off (99). */
internal suspend fun WebRemote.routeFound(text: String): List<IptvHit> {
    needSomeone(Section.LiveTv)
    if (!model.canSearch) throw WebError(403, "Search is switched off for this profile.")
    // Loads the library for the current login before it is searched.
    model.library.forLogin(model.store.iptv)
    val found = model.library.search(text, model::hiddenFor)
    if (model.maxAge < 99) {
        // Movies and series are fetched apart because the last flag marks series.
        Ratings.prefetch(model.client, found.filter { it.kind == IptvKind.Movies }.map { it.id to it.name }, false)
        Ratings.prefetch(model.client, found.filter { it.kind == IptvKind.Series }.map { it.id to it.name }, true)
    }
    return found.filter { it.kind == IptvKind.Live
        || Ratings.allowed(it.name, it.kind == IptvKind.Series, model.maxAge) }
        // Each hit names its category, when that kind's categories are loaded.
        .map { hit -> hit.copy(group = model.library.categories[hit.kind]?.firstOrNull { it.id == hit.categoryId }?.name.orEmpty()) }
}
