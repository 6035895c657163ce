package controly

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The outside port moved from [old]: the router lets go of the old port, then remote access
 * starts again, which opens the new one.
 */
internal suspend fun movePortTask(old: Int, access: RemoteAccess, scope: CoroutineScope) {
    access.routerStatus = withContext(Dispatchers.IO) { Upnp.close(old) }.second
    access.apply(scope)
}
