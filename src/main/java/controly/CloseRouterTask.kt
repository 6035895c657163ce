package controly

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Closes the outside [port] and port 80 on the router, and says how it went. */
internal suspend fun closeRouterTask(port: Int, access: RemoteAccess) {
    access.routerStatus = withContext(Dispatchers.IO) { closeUpnpPorts(RemoteConfig(port = port)) }.second
}
