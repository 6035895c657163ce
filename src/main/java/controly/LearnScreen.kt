/*
 * Draws the Learn section from model.learn. When a round is in playing, it shows a spelling round
 * for My spelling words and a quiz for every other game. When only a game is picked, it shows the
 * star chart for Stars and that game's start page for the others; with neither, it shows a grid of
 * all games. GameStart builds a question maker and sets playing. The round composables call the
 * maker, keep their own score in remembered state, record the result through LearnStore and then
 * switch to RoundOver, whose Play again sets a fresh Playing. Questions and feedback go through
 * one Speaker, which speaks only while the store's learnSound is on.
 */
package controly

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch

/**
 * The Learn section: the games to pick from; a picked game's start (its best score, the tables
 * for Times, the words for My spelling words, the star chart for Stars); the round being played,
 * and its score and stars at the end. Questions are said aloud while the learning sound is on.
 */
@Composable
fun LearnScreen(model: AppModel) {
    val learn = model.learn
    val picking = learn.picking
    val playing = learn.playing
    // The speaker is remembered for as long as LearnScreen is shown, and is handed to
    // SpeakerDisposable when LearnScreen leaves the composition.
    val speaker = remember { Speaker() }
    DisposableEffect(speaker) { SpeakerDisposable(speaker) }
    // learnSound is read on every call, so switching the sound off silences the very next question
    // without rebuilding this lambda.
    val say: (String) -> Unit = { if (model.store.learnSound) speaker.speak(it) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // listOfNotNull drops the null when no game is picked, so the heading is the section title
        // alone or "Learn  ›  icon title".
        Text(
            listOfNotNull(Section.Learn.title, picking?.let { it.icon + " " + it.title }).joinToString("  ›  "),
            color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold,
        )
        when {
            // key(playing) ties the round's remembered state to this Playing value, so a different
            // value starts question count, score and stars from scratch.
            playing != null -> key(playing) {
                if (playing.game == LearnGame.MyWords) SpellingRound(model, playing, say) else QuizRound(model, playing, say)
            }
            picking == LearnGame.Stars -> StarChart(model)
            // Keying on the picked game gives each game's start page its own ticked tables and
            // typed words.
            picking != null -> key(picking) { GameStart(model, picking) }
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Games are laid out three to a row, so the last row holds whatever is left over.
                LearnGame.entries.chunked(3).forEach { line ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        line.forEach { game ->
                            SettingRow(game.icon + "  " + game.title, null, Modifier.width(340.dp), game.blurb) { learn.picking = game }
                        }
                    }
                }
            }
        }
    }
}

/** Rounds a game has: fewer for the little ones. */
private fun roundsOf(game: LearnGame) = if (game == LearnGame.Count || game == LearnGame.Letters) 5 else 10

/** A picked game before it starts: what it is, the best score so far, and what it needs first. */
@Composable
private fun GameStart(model: AppModel, game: LearnGame) {
    val store = model.store
    val who = store.active
    val first = remember { FocusRequester() }
    // runCatching stops a focus request that cannot be met yet from failing the screen; the same
    // guard is used wherever focus is requested below.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    // Times starts with the 2, 5 and 10 tables ticked. It is a state list, so ticking redraws the
    // buttons and the Play button's readiness.
    val tables = remember { mutableStateListOf(2, 5, 10) }
    // With no active profile the word list is empty, and the My spelling words page asks for a
    // player instead.
    var words by remember { mutableStateOf(who?.let { LearnStore.words(store, it.id) }.orEmpty()) }
    var typed by remember { mutableStateOf(words.joinToString(", ") { it.word }) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(game.blurb, color = Skin.ink, fontSize = 20.sp)
        // The best result is the highest whole percentage, and coerceAtLeast(1) keeps a stored
        // zero-round result from dividing by zero. For example, 2 of 3 gives 66, which loses to 7
        // of 10 at 70. Ties keep the earliest result.
        who?.let { LearnStore.results(store, it.id).filter { r -> r.game == game.name }.maxByOrNull { r -> r.score * 100 / r.rounds.coerceAtLeast(1) } }
            ?.let { Text("Best so far: ${it.score} of ${it.rounds}  " + "⭐".repeat(it.stars), color = Skin.soft, fontSize = 18.sp) }
        // My spelling words plays one round per saved word, up to 10: 3 words give 3 rounds and 14
        // words give 10. Every other game uses roundsOf.
        val start = {
            val rounds = if (game == LearnGame.MyWords) words.size.coerceAtMost(10) else roundsOf(game)
            val picked = words.shuffled().map { it.word }
            var next = 0
            val make: () -> Question = when (game) {
                // The ticked tables are read again as a plain list each time a question is made.
                LearnGame.Times -> { { timesQuestion(tables.toList()) } }
                LearnGame.AddSub -> ::sumQuestion
                LearnGame.Missing -> MissingLetterQuestionRef
                LearnGame.Spelling -> SpellingQuestionRef
                LearnGame.Time -> ::clockQuestion
                LearnGame.Shapes -> ShapeQuestionRef
                LearnGame.Colours -> ColourQuestionRef
                LearnGame.Count -> CountQuestionRef
                LearnGame.Letters -> LetterQuestionRef
                // Each word of the list once, in a new order each time.
                else -> { { picked[next++ % picked.size].let { Question("Look, cover, write, check", "", it, emptyList(), 0, it) } } }
            }
            model.learn.playing = Playing(game, rounds, make)
        }
        // Only Times and My spelling words need something chosen before play. The other games show
        // just the blurb and best score.
        when (game) {
            LearnGame.Times -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (2..12).forEach { n ->
                    ActionButton((if (n in tables) "✓ " else "") + n) { if (n in tables) tables.remove(n) else tables.add(n) }
                }
            }
            LearnGame.MyWords -> if (who == null) {
                Text("Choose who is playing first: each person has their own words.", color = Skin.soft, fontSize = 18.sp)
            } else {
                TextEntry(typed, { typed = it }, "Your spelling words, with commas between", Modifier.width(640.dp))
                ActionButton("Keep these words") {
                    // The text is split on commas, semicolons and spaces, and setWords cleans it.
                    // Reading the list back shows what was kept: "Cat, dog; cat x2" becomes "cat,
                    // dog".
                    LearnStore.setWords(store, who.id, typed.split(',', ';', ' '))
                    words = LearnStore.words(store, who.id)
                    typed = words.joinToString(", ") { it.word }
                }
            }
            else -> {}
        }
        // Play stays disabled with no table ticked or no saved words. Words typed but not yet kept
        // do not count.
        val ready = when (game) {
            LearnGame.Times -> tables.isNotEmpty()
            LearnGame.MyWords -> words.isNotEmpty()
            else -> true
        }
        ActionButton("▶  Play", Modifier.focusRequester(first), enabled = ready) { start() }
    }
}

/** A round of questions with four answers each; a right answer moves on sooner than a wrong one. */
@Composable
private fun QuizRound(model: AppModel, playing: Playing, say: (String) -> Unit) {
    // These three are plain State objects rather than delegated variables because advanceQuiz is
    // handed them and changes them.
    val number = remember { mutableStateOf(0) }
    val picked = remember { mutableStateOf<Int?>(null) }
    val finished = remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var stars by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Once finished is set, RoundOver takes the round's place, showing the score and the stars
    // stored by the click handler.
    if (finished.value) return RoundOver(model, playing, score, stars)
    // A new question is made only when number changes, so the recomposition caused by picking an
    // answer keeps the same question.
    val question = remember(number.value) { playing.make() }
    val first = remember { FocusRequester() }
    // Keyed on the question, so each new question puts focus on its first answer and is spoken
    // once.
    LaunchedEffect(question) {
        runCatching { first.requestFocus() }
        say(question.say)
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Question ${number.value + 1} of ${playing.rounds}   ⭐ $score", color = Skin.soft, fontSize = 17.sp)
        Text(question.prompt, color = Skin.heading, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        if (question.picture.isNotEmpty()) Text(question.picture, fontSize = 54.sp, color = Skin.ink)
        if (question.big.isNotEmpty()) Text(question.big, fontSize = 64.sp, color = Skin.ink, fontWeight = FontWeight.Bold)
        question.clock?.let { (hour, minute) -> Canvas(Modifier.size(220.dp)) { clockFace(hour, minute) } }
        question.shape?.let { (kind, colour) -> Canvas(Modifier.size(220.dp)) { shape(kind, colour) } }
        question.swatch?.let { Box(Modifier.size(180.dp).clip(RoundedCornerShape(16.dp)).background(it).border(2.dp, Skin.soft, RoundedCornerShape(16.dp))) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            question.options.forEachIndexed { i, option ->
                val pick = picked.value
                // After a pick the right answer turns green and a wrong pick red, so a wrong pick
                // shows both marks. Until a pick is made, nothing is marked.
                val marked = when {
                    pick == null -> null
                    i == question.answer -> rightColour
                    i == pick -> wrongColour
                    else -> null
                }
                AnswerButton(option, question.optionColors?.get(i), marked, if (i == 0) Modifier.focusRequester(first) else Modifier) {
                    // Clicks after the first pick are ignored, so the score cannot count the same
                    // question twice.
                    if (picked.value != null) return@AnswerButton
                    picked.value = i
                    val right = i == question.answer
                    if (right) score++
                    say(if (right) "Well done!" else "It's ${question.options[question.answer].ifEmpty { "that one" }}.")
                    scope.launch {
                        // advanceQuiz gets whether the answer was right, the round count and the
                        // round's states. finished is read only after it returns.
                        advanceQuiz(right, playing.rounds, picked, number, finished)
                        // With an active profile, LearnStore.finished keeps the result and returns
                        // the stars earned. Without one, starsFor only computes them and nothing
                        // is saved.
                        if (finished.value) stars = model.store.active?.let { LearnStore.finished(model.store, it.id, playing.game, score, playing.rounds) }
                            ?: starsFor(score, playing.rounds)
                    }
                }
            }
        }
    }
}

/** My spelling words: look at the word, cover it and write it; two misses show it again. */
@Composable
private fun SpellingRound(model: AppModel, playing: Playing, say: (String) -> Unit) {
    // All words are drawn up front. Rounds never exceed the number of saved words and the maker
    // walks the shuffled list in order, so within one round no word repeats.
    val words = remember { List(playing.rounds) { playing.make().say } }
    val index = remember { mutableStateOf(0) }
    val finished = remember { mutableStateOf(false) }
    val mistakes = remember { mutableStateOf(0) }
    // looking shows the word to copy; done marks a right answer until advanceSpelling moves on.
    val looking = remember { mutableStateOf(true) }
    val done = remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var stars by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    if (finished.value) return RoundOver(model, playing, score, stars)
    val word = words[index.value]
    // The typed text is cleared whenever the word changes or is shown or covered again, so the box
    // is empty after the word reappears.
    var typed by remember(index.value, looking.value) { mutableStateOf("") }
    val first = remember { FocusRequester() }
    // The word is spoken only while it is shown, never while the child is writing it.
    LaunchedEffect(index.value, looking.value) {
        runCatching { first.requestFocus() }
        if (looking.value) say(word)
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Word ${index.value + 1} of ${words.size}   ⭐ $score", color = Skin.soft, fontSize = 17.sp)
        if (looking.value) {
            Text(word, fontSize = 64.sp, color = Skin.ink, fontWeight = FontWeight.Bold)
            Text("Look at it and say it, then cover it.", color = Skin.soft, fontSize = 18.sp)
            ActionButton("Cover and write", Modifier.focusRequester(first)) { looking.value = false }
        } else {
            TextEntry(typed, { typed = it }, "Write the word", Modifier.width(420.dp).focusRequester(first))
            when {
                done.value -> Text("✅  Right!", color = rightColour, fontSize = 26.sp)
                mistakes.value > 0 -> Text("Not quite. Try again.", color = wrongColour, fontSize = 20.sp)
            }
            ActionButton("Check", enabled = !done.value) {
                // The typed text is trimmed and lowercased, since setWords stores words lowercase
                // only.
                val right = typed.trim().lowercase() == word
                // Every check counts as a try for this word in the stored list, right or not.
                model.store.active?.let { LearnStore.tried(model.store, it.id, word, right) }
                if (right) {
                    // A point is given only for a word right at the first try. After a miss the
                    // word must still be got right to move on, but it scores nothing.
                    if (mistakes.value == 0) score++
                    done.value = true
                    say("Well done!")
                    scope.launch {
                        advanceSpelling(words, index, finished, mistakes, looking, done)
                        if (finished.value) stars = model.store.active?.let { LearnStore.finished(model.store, it.id, playing.game, score, playing.rounds) }
                            ?: starsFor(score, playing.rounds)
                    }
                } else {
                    // mistakes is not reset when the word is shown again, so the word reappears
                    // after the 2nd, 4th, 6th miss and so on.
                    mistakes.value++
                    // After two misses the word is shown again.
                    if (mistakes.value % 2 == 0) looking.value = true
                }
            }
        }
    }
}

/** The end of a round: the score, the stars earned, and playing again. */
@Composable
private fun RoundOver(model: AppModel, playing: Playing, score: Int, stars: Int) {
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("You got $score of ${playing.rounds}!", color = Skin.heading, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        // Zero stars shows encouragement; otherwise "star" or "stars" follows the count.
        Text(if (stars > 0) "⭐".repeat(stars) + "  $stars new ${if (stars == 1) "star" else "stars"}" else "Keep trying for a star!", color = Skin.ink, fontSize = 28.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The new Playing reuses the same maker, and the maker's word counter keeps counting.
            // With 14 words, the first round uses words 1 to 10 of the shuffled order and Play
            // again uses 11 to 14 and then 1 to 6.
            ActionButton("Play again", Modifier.focusRequester(first)) { model.learn.playing = Playing(playing.game, playing.rounds, playing.make) }
            ActionButton("Other games") { model.learn.clear() }
        }
    }
}

/**
 * The same two colours mark quiz answers and colour the spelling feedback text.
 */
private val rightColour = Color(0xFF2E7D32)
private val wrongColour = Color(0xFFC62828)

/** One answer: its word, or a patch of [colour]; once a pick is made, [marked] shows right or wrong. */
@Composable
private fun AnswerButton(text: String, colour: Color?, marked: Color?, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // Text longer than three characters gets a wider 230 dp button and a smaller font than short
    // answers.
    Box(
        modifier.size(if (text.length > 3) 230.dp else 150.dp, 110.dp).clip(shape)
            .background(marked ?: colour ?: Skin.panel)
            .border(5.dp, if (focused) Skin.accent else if (colour != null && marked != null) colour else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (marked != null) Color.White else Skin.ink, fontSize = if (text.length > 3) 24.sp else 34.sp, fontWeight = FontWeight.Bold)
    }
}

/** A clock face at [hour]:[minute]: ticks round the edge, a short hour hand and a long minute hand. */
private fun DrawScope.clockFace(hour: Int, minute: Int) {
    // The radius is half the smaller side, so the face fits the canvas whatever its shape.
    val r = size.minDimension / 2
    val c = center
    drawCircle(Color.White, r)
    drawCircle(Color(0xFF37474F), r, style = androidx.compose.ui.graphics.drawscope.Stroke(r * 0.06f))
    // turn is a fraction of a full circle clockwise from twelve. y subtracts the cosine because
    // screen y grows downward, so turn 0.25 lands to the right of centre, at three o'clock.
    fun at(turn: Float, length: Float) = Offset(c.x + length * sin(turn * 2 * PI).toFloat(), c.y - length * cos(turn * 2 * PI).toFloat())
    // The ticks at 12, 3, 6 and 9 start nearer the centre, at 0.72r instead of 0.8r, so they are
    // drawn longer.
    for (i in 0 until 12) drawLine(Color(0xFF37474F), at(i / 12f, r * (if (i % 3 == 0) 0.72f else 0.8f)), at(i / 12f, r * 0.9f), r * 0.04f)
    drawLine(Color(0xFF1565C0), c, at(minute / 60f, r * 0.8f), r * 0.05f, StrokeCap.Round)
    // The hour hand creeps between hours. At 15:30, (3 + 0.5) / 12 gives a turn of about 0.29,
    // halfway between 3 and 4.
    drawLine(Color(0xFFC62828), c, at((hour % 12 + minute / 60f) / 12f, r * 0.5f), r * 0.08f, StrokeCap.Round)
    // The small hub is drawn last so it covers where the hands meet.
    drawCircle(Color(0xFF37474F), r * 0.06f)
}

/** One [kind] of shape in [colour], filling most of the space. */
private fun DrawScope.shape(kind: ShapeKind, colour: Color) {
    // Every shape is sized from 45% of the smaller side, leaving a margin round it.
    val r = size.minDimension * 0.45f
    val c = center
    // points places n corners evenly round the centre, starting at the top. Odd-numbered corners
    // sit at inner, so with the default inner all corners are equal and the shape is a regular
    // polygon.
    fun points(n: Int, inner: Float = r, turn: Float = 0f) = Path().apply {
        for (i in 0 until n) {
            val a = (turn + i.toFloat() / n) * 2 * PI
            val len = if (i % 2 == 1) inner else r
            val p = Offset(c.x + len * sin(a).toFloat(), c.y - len * cos(a).toFloat())
            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
        }
        close()
    }
    when (kind) {
        ShapeKind.Circle -> drawCircle(colour, r)
        // The square's side is 1.6r; the rectangle and oval are 2r wide and 1.1r and 1.2r tall.
        ShapeKind.Square -> drawRect(colour, Offset(c.x - r * 0.8f, c.y - r * 0.8f), Size(r * 1.6f, r * 1.6f))
        ShapeKind.Rectangle -> drawRect(colour, Offset(c.x - r, c.y - r * 0.55f), Size(r * 2, r * 1.1f))
        ShapeKind.Oval -> drawOval(colour, Offset(c.x - r, c.y - r * 0.6f), Size(r * 2, r * 1.2f))
        ShapeKind.Triangle -> drawPath(points(3), colour)
        ShapeKind.Diamond -> drawPath(points(4), colour)
        // Turning by 1/12 puts corners at 30° either side of the top, giving the hexagon a flat
        // top edge.
        ShapeKind.Hexagon -> drawPath(points(6, turn = 1f / 12), colour)
        // Ten corners alternating between r and 0.45r make a five-pointed star.
        ShapeKind.Star -> drawPath(points(10, inner = r * 0.45f), colour)
    }
}
