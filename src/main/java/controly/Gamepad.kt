package controly

import javax.swing.SwingUtilities

// Button bits of an Xbox-style controller's report.
private const val XBOX_UP = 0x0001
private const val XBOX_DOWN = 0x0002
private const val XBOX_LEFT = 0x0004
private const val XBOX_RIGHT = 0x0008
private const val XBOX_START = 0x0010
private const val XBOX_SELECT = 0x0020
private const val XBOX_LB = 0x0100
private const val XBOX_RB = 0x0200
private const val XBOX_A = 0x1000
private const val XBOX_B = 0x2000
private const val XBOX_X = 0x4000

// A stick only counts past this. Most rest slightly off centre.
private const val STICK = 16000

/**
 * Reads one Xbox-style pad's report into [PadReading]: the d-pad bits or a stick tilted
 * past [STICK] give the direction.
 * */
fun xboxReading(buttons: Int, stickX: Int, stickY: Int) = PadReading(
    xbox = true,
    buttons = buttons,
    up = buttons and XBOX_UP != 0 || stickY > STICK,
    down = buttons and XBOX_DOWN != 0 || stickY < -STICK,
    left = buttons and XBOX_LEFT != 0 || stickX < -STICK,
    right = buttons and XBOX_RIGHT != 0 || stickX > STICK,
)

/**
 * Reads any other pad. Its stick axes are centred around 32767, and its d-pad is a hat
 * read as an angle in hundredths of a degree; values outside 0..35999 mean it's released.
 * */
fun genericReading(buttons: Int, stickX: Int, stickY: Int, hat: Int): PadReading {
    // Hat values outside 0..35999 mean released, so an idle hat never adds a direction. A hat at
    // 9000 falls only in 4500..13500, so only right is held.
    val hatValid = hat in 0..35999
    return PadReading(
        xbox = false,
        buttons = buttons,
        // The stick counts, and the hat only when it's pressed.
        down = stickY > 48767 || hatValid && (hat in 13500..22500),
        up = stickY < 16767 || hatValid && (hat >= 31500 || hat <= 4500),
        right = stickX > 48767 || hatValid && (hat in 4500..13500),
        left = stickX < 16767 || hatValid && (hat in 22500..31500),
    )
}

/**
 * The actions a pad is holding at this moment, worked out afresh from every reading.
 * */
fun actionsHeld(reading: PadReading, chosen: PadButtons): Set<PadAction> = buildSet {
    if (reading.up) add(PadAction.Up)
    if (reading.down) add(PadAction.Down)
    if (reading.left) add(PadAction.Left)
    if (reading.right) add(PadAction.Right)

    if (reading.xbox) {
        // Fixed layout: A, B and X for Ok, Back and Options.
        if (reading.has(XBOX_A)) add(PadAction.Ok)
        if (reading.has(XBOX_B)) add(PadAction.Back)
        if (reading.has(XBOX_X)) add(PadAction.Options)
        // Start is the program's own button, that's why it's here.
        if (reading.has(XBOX_START)) add(PadAction.Home)
        // The shoulder buttons move between the main tabs.
        if (reading.has(XBOX_LB)) add(PadAction.PreviousTab)
        if (reading.has(XBOX_RB)) add(PadAction.NextTab)
    } else {
        if (reading.number(chosen.ok)) add(PadAction.Ok)
        if (reading.number(chosen.back)) add(PadAction.Back)
        if (reading.number(chosen.options)) add(PadAction.Options)
        // Buttons 4 and 5 move between tabs, unless one is already bound to Ok, Back or Options.
        val taken = setOf(chosen.ok, chosen.back, chosen.options)
        // Buttons 4 and 5 are skipped when one of Ok, Back or Options is bound to them, so one
        // press never fires two actions.
        if (4 !in taken && reading.number(4)) add(PadAction.PreviousTab)
        if (5 !in taken && reading.number(5)) add(PadAction.NextTab)
        // The chosen Start opens Home, unless it's already bound to one of the above.
        if (chosen.start !in taken && reading.number(chosen.start)) add(PadAction.Home)
    }
}

/**
 * Whether this reading is the "leave" combination: Select and Start held down together.
 */
fun leaveHeld(reading: PadReading, chosen: PadButtons): Boolean {
    // On other pads, button n is bit n. For example, start 9 and select 8 give the mask 0x300.
    val both = if (reading.xbox) XBOX_START or XBOX_SELECT
               else (1 shl chosen.start) or (1 shl chosen.select)
    // Both bits must be down. Either one alone doesn't count.
    return reading.buttons and both == both
}

/**
 * Starts a daemon thread that polls the controllers and turns what they report into
 * actions, handed to [act] on the Swing thread while [inFront] says the app is showing.
 */
fun watchControllers(
    model: AppModel,
    inFront: () -> Boolean,
    act: (PadAction) -> Unit,
): Thread = Thread {
    val presses = PadPresses()
    val leaving = HoldTimer()
    var last = 0
    while (!Thread.currentThread().isInterrupted) {
        try {
            // A failed read counts as no pad connected.
            val reading = runCatching { Controllers.read() }.getOrNull()
            // The bindings are read again on every reading, so a changed binding takes effect on
            // the next poll.
            val chosen = PadButtons.fromText(model.store.prefs.padButtons)
            val held = if (reading == null) emptySet() else actionsHeld(reading, chosen)
            // Buttons pressed since the previous reading.
            val newButtons = (reading?.buttons ?: 0) and last.inv()
            // With no pad this becomes 0, so buttons already down when a pad connects count as
            // new.
            last = reading?.buttons ?: 0

            val leave = leaving.update(reading != null && leaveHeld(reading, chosen), System.currentTimeMillis())

            // The kind of controller connected, or null when there is none.
            val name = reading?.let { if (it.xbox) "Xbox-style controller" else "USB controller" }

            // Model state and the callbacks run on the Swing thread. This thread only computes
            // values for them.
            SwingUtilities.invokeLater {
                model.pad.connected = name

                // Select and Start held down brings the app back, unless an open handover
                // took care of it or the app is already in front.
                if (leave) {
                    // A null handover counts as not handled, so the app is brought back if it
                    // isn't already in front.
                    if (model.handover?.close() != true && !inFront()) {
                        model.aside = false
                        model.comeBack()
                    }
                }

                val learning = model.pad.learning
                if (!inFront()) {
                    // While the app isn't in front, presses don't act.
                    presses.ignore(held)
                } else if (learning != null && reading != null && !reading.xbox) {
                    // A button is being chosen, so what's down isn't a command.
                    presses.ignore(held)
                    if (newButtons != 0) {
                        // If several buttons go down in one reading, the lowest-numbered one is
                        // chosen. For example, 0b1100 gives 2.
                        learning.invoke(Integer.numberOfTrailingZeros(newButtons))
                    }
                } else {
                    for (action in presses.update(held, System.currentTimeMillis())) {
                        model.lastInput = System.currentTimeMillis()
                        act(action)
                    }
                }
            }

            // With no pad connected, polling slows from 30 ms to 500 ms.
            Thread.sleep(if (reading == null) 500 else 30)
        } catch (_: InterruptedException) {
            // An interrupt, usually raised inside sleep, ends the thread.
            return@Thread
        }
    }
}.apply { name = "controllers"; isDaemon = true }.also { it.start() }

private fun PadReading.has(mask: Int): Boolean = buttons and mask != 0

/** Whether button number [button] is down. */
private fun PadReading.number(button: Int): Boolean = has(1 shl button)
