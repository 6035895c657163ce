/*
 * Dims lights chosen for cinema mode through one shared CinemaDimmer when the PC player's position
 * falls in the dark stretch that CinemaChoice.darkAt computes, and calls restore on it once the
 * position leaves that stretch. Each light is read and set through Tapo or HomeAssistant, picked
 * by its "tapo:" or "ha:" id prefix. The dimmer's dark flag is shared state: follow and tryIt both
 * skip dimming while it is set.
 */
package controly

import javax.swing.SwingUtilities
import kotlin.concurrent.thread

// Dims the chosen lights while the PC player is in its dark stretch and
// restores them once it leaves it.
object CinemaPc {

    private val dimmer = CinemaDimmer()
    /**
     * Last result text passed back from dim during follow, kept so a repeated result is not shown
     * again.
     */
    private var told = ""

    private fun dim(model: AppModel, said: (String, Boolean) -> Unit) {
        val cinema = model.store.cinema
        val tapo = model.store.tapo
        val ha = model.store.homeAssistant
        // Only dimmable PC-player lights that are also in cinema.lights qualify, and none do
        // unless canUseLights is true.
        val eligible = if (model.canUseLights) {
            CinemaChoice
                .dimmable(pcPlayerLights(model.store))
                .filter { it.id in cinema.lights }
        } else {
            emptyList()
        }
        if (eligible.isEmpty()) {
            said(
                if (cinema.lights.isEmpty()) "No lights are chosen yet."
                else "The chosen lights aren't available to the person watching.", false
            )
            return
        }
        dimmer.dim(
            eligible,
            cinema.level,
            { light ->
                if (light.id.startsWith("tapo:")) {
                    // first throws if no stored Tapo device matches the light id.
                    val dev = tapo.devices.first { "tapo:${it.id}" == light.id }
                    Tapo.state(dev.host, tapo.email, tapo.password).let { LightNow(it.on, it.brightness) }
                } else {
                    val haId = light.id.removePrefix("ha:")
                    // Narrows the picked list to this one id; single throws unless exactly one
                    // light comes back.
                    HomeAssistant
                        .picked(ha.copy(picked = ha.picked.filter { it.id == haId }))
                        .single()
                        .let { LightNow(it.isOn, it.brightness) }
                }
            },
            { light, now ->
                if (light.id.startsWith("tapo:")) {
                    val dev = tapo.devices.first { "tapo:${it.id}" == light.id }
                    Tapo.set(dev.host, tapo.email, tapo.password, true, now)
                } else {
                    HomeAssistant.set(ha, light.id.removePrefix("ha:"), true, now)
                }
            },
            said
        )
    }

    fun follow(model: AppModel, position: Long, length: Long, playing: Boolean) {
        val cinema = model.store.cinema
        if (!CinemaChoice.darkAt(position, length, cinema.minutes)) {
            // When length is zero or less, end is not called.
            if (length > 0) end()
            return
        }
        // Dims only while playing, not already dark and with lights chosen.
        if (!playing || dimmer.dark || cinema.lights.isEmpty()) return
        // Only partial results that differ from the last one are shown as a notice.
        dim(model) { result, all ->
            if (!all && result != told) {
                // The notice is written on the Swing event thread.
                SwingUtilities.invokeLater {
                    model.notice = "Cinema lighting: $result"
                }
            }
            told = result
        }
    }

    // Dims by hand; said() reports the result, and the lights come back after six seconds.
    fun tryIt(model: AppModel, said: (String) -> Unit) {
        if (dimmer.dark) {
            said("The lights are already down.")
            return
        }
        dim(model) { result, _ ->
            said(result)
            // The six-second restore starts only if the dimmer went dark.
            if (dimmer.dark) thread {
                Thread.sleep(6000)
                end()
            }
        }
    }

    fun end() {
        dimmer.restore()
    }
}
