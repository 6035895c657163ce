package controly

/** Номера кнопок геймпада для действий; текстовая форма «0,1,2,8,9». */
data class PadButtons(
    val ok: Int = 0,
    val back: Int = 1,
    val options: Int = 2,
    val select: Int = 8,
    val start: Int = 9
) {
    fun toText() = "$ok,$back,$options,$select,$start"

    companion object {
        /** Пять номеров через запятую или три (select и start тогда по умолчанию). Иначе значения по умолчанию. */
        fun fromText(text: String): PadButtons {
            // Entries that are not integers in 0..31 are dropped, so "0,x,1,2" counts as three
            // numbers.
            val slots = text.split(',').mapNotNull { it.trim().toIntOrNull()?.takeIf { n -> n in 0..31 } }
            // Any repeated button number rejects the whole text.
            if (slots.distinct().size != slots.size) return PadButtons()
            return when (slots.size) {
                3 -> PadButtons(slots[0], slots[1], slots[2])
                5 -> PadButtons(slots[0], slots[1], slots[2], slots[3], slots[4])
                else -> PadButtons()
            }
        }
    }
}
