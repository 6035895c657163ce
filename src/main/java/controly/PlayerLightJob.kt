/*
 * Reads and switches each member's light, routing by id prefix: ids starting "tapo:" go to the
 * matching Tapo device, others to Home Assistant. look and press hand these two routines to
 * PlayerLight.
 */
package controly

// App-side Actions for the server radio. Each player's light belongs to
// Home Assistant or Tapo; the choices live in PlayerLight.kt.
class PlayerLightJob(
    private val tapo: TapoConfig,
    private val home: HaConfig,
    private val members: List<PhoneItem>
) {

    /**
     * Failure throws instead of returning a guess: first throws when no Tapo device matches, and
     * an unavailable entity raises.
     */
    private fun read(item: PhoneItem): Boolean {
        if (item.id.startsWith("tapo:")) {
            val device = tapo.devices.first { "tapo:" + it.id == item.id }
            return Tapo.state(device.host, tapo.email, tapo.password).on
        }
        val id = item.id.removePrefix("ha:")
        val picked = home.picked.filter { it.id == id }
        // Narrowing picked to this one id makes single() throw unless exactly one entity comes
        // back.
        val entity = HomeAssistant.picked(home.copy(picked = picked)).single()
        if (!entity.available) throw IllegalStateException("not answering")
        return entity.isOn
    }

    private fun write(item: PhoneItem, on: Boolean) {
        if (item.id.startsWith("tapo:")) {
            val device = tapo.devices.first { "tapo:" + it.id == item.id }
            Tapo.set(device.host, tapo.email, tapo.password, on, null)
        } else {
            HomeAssistant.set(home, item.id.removePrefix("ha:"), on)
        }
    }

    fun look() = PlayerLight.look(members, ::read)
    fun press() = PlayerLight.press(members, ::read, ::write)
}
