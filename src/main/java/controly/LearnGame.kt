/*
 * Lists the learning games, each carrying an emoji icon, a display title and a short blurb.
 */
package controly

/** A learning game: its icon, title and short blurb. */
enum class LearnGame(val icon: String, val title: String, val blurb: String) {
    Times("✖️", "Times tables", "Pick your tables"),
    AddSub("➕", "Sums", "Adding and taking away"),
    Missing("🔤", "Missing letter", "Finish the word"),
    Spelling("✏️", "Spelling", "Which one is right?"),
    Time("🕐", "Telling the time", "Read the clock"),
    Shapes("🔷", "Shapes", "Name the shape"),
    Colours("🎨", "Colours", "Name it or find it"),
    MyWords("📝", "My spelling words", "From your own list"),
    /**
     * Count and Letters share one blurb, so only the icon and title set them apart.
     */
    Count("🍎", "Count with me", "For the little ones"),
    Letters("🅰️", "Find the letter", "For the little ones"),
    Stars("⭐", "Star chart", "How the week is going"),
}
