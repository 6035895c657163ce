package controly

/** Fetches the ratings for the given (id, name) pairs as movies. */
internal suspend fun prefetchRefs(client: XtreamClient, refs: List<Pair<String, String>>) {
    // false marks the refs as movies; series lookups pass true instead.
    Ratings.prefetch(client, refs, false)
}
