package controly

/**
 * Превращает держание кнопки геймпада в отдельные нажатия.
 * Стрелка — сразу и по повтору, остальные — один раз за нажатие.
 */
class PadPresses {

    private companion object {
        /** Сколько держишь стрелку, чтобы пошло второе нажатие, и дальше — каждые REPEAT. */
        const val FIRST_REPEAT = 450L
        const val REPEAT = 140L

        /** Что повторяет держание. Остальные действия — строго один раз. */
        val repeating = setOf(
            PadAction.Up, PadAction.Down, PadAction.Left, PadAction.Right
        )
    }

    private var held: Set<PadAction> = emptySet()
    private val next = HashMap<PadAction, Long>()

    /** Нажатия за кадр: [now] — что держится сейчас, [time] — время кадра. Новые нажатия и повторы держания. */
    fun update(now: Set<PadAction>, time: Long): List<PadAction> {
        val pressed = (now - held).toMutableList()
        // A new press schedules its first repeat; pressed at 1000, it repeats at 1450, 1590, 1730
        // and so on.
        for (action in pressed) next[action] = time + FIRST_REPEAT
        for (action in now.intersect(held) intersect repeating) {
            // Actions taken over by ignore() have no entry, so they never repeat until released
            // and pressed again.
            if (time >= (next[action] ?: Long.MAX_VALUE)) {
                pressed += action
                next[action] = time + REPEAT
            }
        }
        held = now
        return pressed
    }

    /** Принять [now] как уже удерживаемые: ни новых нажатий, ни повторов. */
    fun ignore(now: Set<PadAction>) { held = now; next.clear() }
}
