package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lets this computer receive casts on the home network.
 */
class Casting {
    var picture by mutableStateOf<CastRequest?>(null)

    /** Why it couldn't start, or null when it's running or simply off. */
    var problem by mutableStateOf<String?>(null)

    var on by mutableStateOf(false)
        private set

    private var receiver: CastReceiver? = null

    /** The name controllers list this PC under. */
    val name get() = "Controly TV (${System.getenv("COMPUTERNAME") ?: "PC"})"

    /**
     * Start receiving, and keep it going until [stop]. A no-op when it's
     * already running.
     */
    fun start(model: AppModel) {
        // A second call while a receiver is held is ignored. Only stop clears it, so start can run
        // again after that.
        if (receiver != null) return
        val cast = CastReceiver(
            AppCastHost(model),
            OnlineBackup.deviceId,
            name,
            { homeNetworkAddress() },
        )
        // The receiver is kept only when it starts, so a failed start leaves nothing held and a
        // later start tries again.
        if (cast.start()) {
            receiver = cast
            on = true
            problem = null
        } else {
            problem = "Casting couldn't start. Is this PC on your home network?"
        }
    }

    fun stop() {
        receiver?.stop()
        receiver = null
        on = false
    }
}
