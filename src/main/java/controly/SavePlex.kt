package controly

import org.json.JSONObject

/** Save the Plex sign-in under the same short keys a backup uses, with the token locked. */
fun savePlex(store: Store, config: PlexConfig) {
    store.plexJson = JSONObject()
        .put("s", config.server).put("t", Secrets.lock(config.token)).put("c", config.clientId)
}
