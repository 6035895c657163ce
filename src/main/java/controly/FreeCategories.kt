package controly

/**
 * Every group in the switched-on sources, the country's own first, hidden ones included so they
 * can be shown again. A source that can't be read adds nothing. This fetches, so it runs off the
 * UI thread.
 */
fun freeCategories(model: AppModel, config: FreeTvConfig, country: String): List<String> {
    val all = freeSources(config).flatMap { source ->
        try {
            model.store.freeTvFiles.channels(config, source.id, country)
        } catch (e: FreeTvException) {
            emptyList()
        }
    }
    return M3u.groups(all, countryName(country))
}
