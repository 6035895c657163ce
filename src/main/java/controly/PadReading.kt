package controly

/** Состояние пульта: тип (xbox), кнопки и нажатые стрелки. */
data class PadReading(
    val xbox: Boolean,
    val buttons: Int,
    val up: Boolean = false,
    val down: Boolean = false,
    val left: Boolean = false,
    val right: Boolean = false
)
