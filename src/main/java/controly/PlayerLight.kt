package controly

/**
 *  The light driven from the player: which lamps can be picked, and
 *  reading and switching them.
 */
object PlayerLight {

    /** The choice that stands for every light at once. */
    const val ALL = "all"

    /**
     * For example, "ha:light.kitchen" gives "light".
     */
    private fun domain(id: String) = id.removePrefix("ha:").substringBefore('.')

    /** The items that can be switched: every Tapo device, and Home
     *  Assistant lights, switches and input booleans. */
    fun choosable(items: List<PhoneItem>): List<PhoneItem> = items.filter {
        (it.id.startsWith("tapo:")) ||
        (it.id.startsWith("ha:") && domain(it.id) in listOf("light", "switch", "input_boolean"))
    }

    /** The items that count as lights for [ALL]: every Tapo device and
     *  Home Assistant lights. */
    private fun everyLight(items: List<PhoneItem>): List<PhoneItem> = items.filter {
        (it.id.startsWith("tapo:")) ||
        (it.id.startsWith("ha:") && domain(it.id) == "light")
    }

    /** The choosable items, headed by "All the lights" when there is more
     *  than one light. */
    fun choices(items: List<PhoneItem>): List<PhoneItem> =
        (if (everyLight(items).size > 1) listOf(PhoneItem(ALL, "All the lights")) else emptyList()) +
            choosable(items)

    /** The sole choice when there is only one; otherwise the saved one if
     *  it is still on offer, else null. */
    fun chosen(saved: String, items: List<PhoneItem>): String? {
        val all = choices(items)
        // A lone choice is taken even when the saved one is empty or different.
        return if (all.size == 1) all[0].id
        else saved.takeIf { s -> all.any { it.id == s } }
    }

    /** The lamps to drive for a choice — every light for ALL, otherwise
     *  just the one that was picked. */
    fun members(choice: String, items: List<PhoneItem>): List<PhoneItem> =
        if (choice == ALL) everyLight(items) else choosable(items).filter { it.id == choice }

    /** On if any lamp answered on, off if every one that answered was off,
     *  and null with a problem if none answered. */
    fun look(members: List<PhoneItem>, read: (PhoneItem) -> Boolean): Outcome {
        // A lamp whose read throws is left out rather than spoiling the answer for the others.
        val answered = members.mapNotNull { runCatching { read(it) }.getOrNull() }
        return if (answered.isEmpty()) Outcome(null, "The light isn't answering.")
        else Outcome(answered.any { it })
    }

    /**
     *  Switches the lamps together: if any reachable lamp is on they all
     *  go off, otherwise they all go on. Lamps that couldn't be read or
     *  written are named in the problem.
     */
    fun press(
        members: List<PhoneItem>,
        read: (PhoneItem) -> Boolean,
        write: (PhoneItem, Boolean) -> Unit,
    ): Outcome {
        // Each lamp is paired with its state, or with null if reading it threw.
        val before = members.map { it to runCatching { read(it) }.getOrNull() }
        val reached = before.filter { it.second != null }
        // Nothing is written when no lamp could be read.
        if (reached.isEmpty()) return Outcome(null, "The light isn't answering.")
        // The lamps go on only when no reachable lamp is on; one lit lamp is enough to switch them
        // all off.
        val target = reached.none { it.second == true }
        val failed = reached
            .filter { (m, _) -> runCatching { write(m, target) }.isFailure }
            .map { it.first }
        // Lamps that couldn't be read are named before the ones whose write failed.
        val missed = before.filter { it.second == null }.map { it.first } + failed
        // If every write failed, the lamps kept their old state, so the opposite of target is
        // reported. If even one write succeeded, target is reported. For example, with two lamps
        // on and one write failing, this says off while one lamp is still on.
        val now = if (failed.size == reached.size) !target else target
        return Outcome(now, if (missed.isEmpty()) ""
            else "Couldn't switch ${missed.joinToString { it.name }}.")
    }

    /** Where the lamp ended up, and why not if it didn't. `on` is null
     *  when the light couldn't be heard at all. */
    class Outcome(val on: Boolean?, val problem: String = "")

    /** A dark circle when the light is off, a bulb otherwise. */
    fun symbol(on: Boolean?): String = if (on == false) "\u26AB" else "\uD83D\uDCA1"
}
