package controly

import kotlin.concurrent.thread

/**
 * Runs a home scene: the volume and the screen at once, here on the UI thread;
 * the lights and the web addresses off it, since devices can be slow to answer.
 */
fun run(model: AppModel, scene: HomeScene) {
    if (scene.volume >= 0) {
        model.changeVolume(scene.volume)
        model.volumeChanged()
    }
    Section.entries.firstOrNull { it.name == scene.goTo }?.let { model.open(it) }
    val tapo = model.store.tapo
    val ha = model.store.homeAssistant
    // "All the lights", as the phone means it: every Tapo device, and the picked HA lights.
    val lights = if (scene.lights.isEmpty()) emptyList() else pcPlayerLights(model.store).filter {
        it.id.startsWith("tapo:") || HaEntity.domainOf(it.id.removePrefix("ha:")) == "light"
    }
    val on = scene.lights == "on"
    // A brightness of 0 means the scene leaves it as it was.
    val brightness = scene.brightness.takeIf { on && it > 0 }
    thread(isDaemon = true, name = "home-scene") {
        // Every light and address is tried, whatever happens to the others.
        for (light in lights) runCatching {
            if (light.id.startsWith("tapo:")) {
                val device = tapo.devices.first { "tapo:${it.id}" == light.id }
                Tapo.set(device.host, tapo.email, tapo.password, on, brightness)
            } else {
                HomeAssistant.set(ha, light.id.removePrefix("ha:"), on, brightness)
            }
        }
        for (url in scene.urls) HomeButtons.call(HomeButton(id = scene.id, name = scene.name, url = url))
    }
}
