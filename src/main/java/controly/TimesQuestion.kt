package controly

/** A Times tables round: one of the picked [tables] times 1 to 12, its answer picked from four. */
internal fun timesQuestion(tables: List<Int>): Question {
    val table = tables.random()
    val by = (1..12).random()
    return numberQuestion("$by × $table", by * table, "What is $by times $table?")
}
