package controly

// Words for the Spelling game, each with three common wrong spellings.
private val spellings = listOf(
    listOf("because", "becuase", "becos", "beacause"),
    listOf("friend", "freind", "frend", "friand"),
    listOf("said", "sed", "siad", "sayd"),
    listOf("people", "peple", "peopel", "poeple"),
    listOf("would", "wood", "wuold", "wold"),
    listOf("there", "thare", "ther", "theer"),
    listOf("where", "were", "wher", "whare"),
    listOf("school", "skool", "scool", "shcool"),
    listOf("beautiful", "beutiful", "beautifull", "butiful"),
    listOf("little", "littel", "litle", "lettle"),
    listOf("many", "meny", "mony", "manny"),
    listOf("again", "agen", "agian", "agin"),
    listOf("house", "hows", "huose", "howse"),
    listOf("water", "warter", "wotter", "watter"),
    listOf("every", "evry", "evrey", "everey"),
    listOf("animal", "aminal", "animel", "annimal"),
)

/** A Spelling round, "Which one is right?": the word is said and its right spelling picked. */
internal fun spellingQuestion(): Question {
    val set = spellings.random()
    val right = set.first()
    val options = set.shuffled()
    return Question(
        prompt = "Which one is spelt right?", picture = "", big = "",
        options = options, answer = options.indexOf(right),
        say = "Which one spells $right?",
    )
}
