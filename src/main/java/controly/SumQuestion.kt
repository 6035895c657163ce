package controly

/** A Sums round: adding or taking away within 20, its answer picked from four. */
internal fun sumQuestion(): Question {
    val total = (1..20).random()
    val part = (0..total).random()
    return if (Math.random() < 0.5) numberQuestion("${total - part} + $part", total, "What is ${total - part} add $part?")
    else numberQuestion("$total − $part", total - part, "What is $total take away $part?")
}
