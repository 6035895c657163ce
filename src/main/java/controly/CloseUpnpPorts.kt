package controly

import kotlinx.coroutines.CoroutineScope

// Removes the UPnP mapping for the remote port first, then the one for port 80.
internal suspend fun CoroutineScope.closeUpnpPorts(outside: RemoteConfig): Pair<Boolean, String> {
    // Result is discarded; callers see only the port 80 outcome.
    Upnp.close(outside.port)
    return Upnp.close(80)
}
