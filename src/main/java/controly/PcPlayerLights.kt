package controly

/** Tapo devices and the picked Home Assistant entities that can be switched (no sensors). */
fun pcPlayerLights(store: Store): List<PhoneItem> =
    store.tapo.devices.map { PhoneItem("tapo:${it.id}", it.name) } +
        store.homeAssistant.picked
            .filter { HaEntity.domainOf(it.id) !in listOf(null, "sensor", "binary_sensor") }
            .map { PhoneItem("ha:${it.id}", it.name) }
