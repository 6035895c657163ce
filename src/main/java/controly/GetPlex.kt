package controly

/** Read the saved Plex sign-in; the token is kept locked, like Ring's. */
fun getPlex(store: Store): PlexConfig {
    val o = store.plexJson
    return PlexConfig(o.optString("s"), Secrets.unlock(o.optString("t")), o.optString("c"))
}
