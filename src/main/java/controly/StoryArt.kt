/*
 * Turns story text into a compact scene (place, time of day, up to three characters, extra props)
 * and paints that scene procedurally on a Compose Canvas. guessScene does the keyword matching,
 * and SceneArt runs a frame ticker that feeds a single seconds counter into both a layer transform
 * and the draw lambda. The draw lambda copies that counter into the file-level clockT, then
 * drawScene paints the sky, the ground (via groundLevel), the characters, the front extras and the
 * overlays. Every animated helper reads clockT through wave or sin, so clockT must be set before
 * any of them runs in a frame.
 */
package controly

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────────
//  Generative storybook scenes.
//
//  A story is reduced to a few compact "elements" (a Scene):
//     place    — the setting              (forest, sea, castle…)
//     time     — the time of day          (day, dawn, sunset, night)
//     who      — up to 3 characters       (bear, rabbit, fox…)
//     extras   — extra props              (moon, stars, rainbow…)
//
//  The renderer is programmatic (Canvas) and uses no image assets.
//
//  The only animated state (`t`) is read inside `graphicsLayer {}` and the
//  Canvas draw lambda, never during composition.
// ─────────────────────────────────────────────────────────────────────────────

val StoryPlaces = listOf(
    "forest", "meadow", "beach", "sea", "mountain", "village",
    "castle", "cave", "garden", "bedroom", "space", "snow", "river"
)
val StoryTimes = listOf("day", "dawn", "sunset", "night")
val StoryWho = listOf(
    "bear", "rabbit", "fox", "mouse", "cat", "dog", "owl", "dragon",
    "unicorn", "child", "fairy", "frog", "duck", "hedgehog", "elephant"
)
val StoryExtras =
    listOf("moon", "stars", "rainbow", "boat", "house", "campfire", "flowers", "clouds", "balloon", "lantern")

/**
 * Cheap keyword guess of a Scene from story text. When no character is named,
 * one is picked from [StoryWho] by [seed].
 */
fun guessScene(text: String, seed: Int = 0): Scene {
    // Matching works on plain substrings of the lower-cased text, so it ignores case, and a
    // keyword also matches inside longer words.
    val t = text.lowercase()
    // Returns true if any of the given words occurs anywhere in the lower-cased text.
    fun has(vararg w: String) = w.any { t.contains(it) }
    // Branches are tried top to bottom and the first hit wins. For example, "a prince sailed the
    // sea" gives castle, not sea, and text with no keyword at all gives meadow.
    val place = when {
        // The word boundary means "king" must start a word: "kingdom" and "the king" match, while
        // "making" and "asking" do not.
        has("castle", "palace", "queen", "prince") || Regex("\\bking").containsMatchIn(t) -> "castle"
        // The trailing space means "sea" only counts when a space follows it, so "season", or
        // "sea" as the very last word, does not trigger this branch.
        has("ship", "ocean", "sea ", "mermaid", "waves") -> "sea"
        has("beach", "sand", "shore") -> "beach"
        has("mountain", "hill top", "peak") -> "mountain"
        has("snow", "winter", "frost") -> "snow"
        has("cave", "cavern") -> "cave"
        has("river", "stream", "brook", "bridge") -> "river"
        has("village", "town", "market", "cottage") -> "village"
        has("garden", "flower") -> "garden"
        has("bed", "pillow", "sleep", "dream") -> "bedroom"
        has("star", "planet", "rocket") -> "space"
        // Forest comes almost last, so a story that mentions trees together with a river or a
        // village is placed by those earlier words instead.
        has("wood", "forest", "tree") -> "forest"
        else -> "meadow"
    }
    // Night is checked first and includes "star" and "sleep", so any story that mentions a star or
    // sleeping is set at night, even if it also says "morning".
    val time = when {
        has("night", "moon", "dark", "sleep", "evening", "star") -> "night"
        has("sunset", "dusk") -> "sunset"
        has("morning", "dawn", "sunrise") -> "dawn"
        else -> "day"
    }
    // The filter walks StoryWho in list order, so take(3) keeps the first three matches in that
    // order, not in the order they appear in the text. When nothing matches, seed picks one entry,
    // and mod keeps negative seeds in range: with 15 entries, seed 16 gives "rabbit" and seed -1
    // gives "elephant".
    val who = StoryWho.filter {
        t.contains(it) || (it == "child" && has("girl", "boy", "child")) ||
                (it == "dragon" && has("dragon")) || (it == "bear" && has("bear"))
    }.ifEmpty { listOf(StoryWho[seed.mod(StoryWho.size)]) }.take(3)
    // Only a night scene gets extras (moon and stars); every other guessed scene starts with an
    // empty extras list.
    return Scene(place, time, who, if (time == "night") listOf("moon", "stars") else emptyList())
}

// ---------------------------------------------------------------------------
// Palette helpers (fixed hex colours)
// ---------------------------------------------------------------------------
private fun c(v: Long) = Color((v or 0xFF000000L))
/**
 * Widens an Int literal so that 0xRRGGBB values written without an L suffix, such as the rainbow
 * bands, go through the same opaque-alpha path.
 */
private fun c(v: Int) = c(v.toLong())

/**
 * Holds per-species colours: body fill, belly or muzzle patch, and the inner-ear colour. look()
 * never passes inner, so every species uses the default.
 */
private data class Look(
    val body: Color,
    val belly: Color,
    val inner: Color = c(0xF5B8C4),
)

// The shared animation clock, set from the Canvas draw lambda before each frame is drawn.
private var clockT = 0f
/**
 * Returns a value in -1..1 that repeats every 2π/speed seconds of clockT. For example, speed 2.2
 * gives a period of about 2.86 s, and phase shifts the cycle so that repeated items do not move in
 * lockstep.
 */
private fun wave(speed: Float, phase: Float = 0f): Float =
    sin(clockT * speed + phase)

/**
 * Holds one float of seconds since the first animated frame. The ticker writes it, and only the
 * graphicsLayer block and the draw lambda read it, so each tick redraws the picture without
 * recomposing. When animate is false, the picture is drawn frozen at time zero with no zoom or
 * drift.
 */
@Composable
fun SceneArt(scene: Scene, modifier: Modifier = Modifier, animate: Boolean = true) {
    // The only per-frame state is a single float, read inside the
    // `graphicsLayer` block and the `Canvas` draw lambda.
    val state = remember { mutableFloatStateOf(0f) }

    // Frame ticker, throttled to one update every 33 ms.
    LaunchedEffect(animate) {
        // The effect is keyed on animate, so toggling it cancels the old loop. Turning animation
        // off leaves the last value in state, but the layer block and draw lambda ignore that
        // value in that case.
        if (!animate) return@LaunchedEffect
        // The first frame time becomes time zero, so the picture always starts from the same pose.
        val start = withFrameNanos { it }
        // Starting last at 0 makes the first pass of the loop pass the 33 ms check, because frame
        // times are far larger than 33 ms.
        var last = 0L
        while (true) {
            // Updates are kept only when at least 33 ms have passed since the last kept one, which
            // gives roughly 30 updates a second even on faster displays.
            withFrameNanos { frameTimeNanos ->
                if (frameTimeNanos - last >= 33_000_000L) {
                    last = frameTimeNanos
                    // Converts nanoseconds to seconds. A frame 1,500,000,000 ns after start stores
                    // 1.5.
                    state.floatValue = (frameTimeNanos - start) / 1e9f
                }
            }
        }
    }

    // Gentle zoom and drift of the whole picture, done in the layer.
    Canvas(
        modifier.graphicsLayer {
            // Scale stays between 1.025 and 1.075, and the picture drifts by at most 1.4% of its
            // width and 1.2% of its height. The slow, unrelated speeds make the motion look
            // aimless instead of looping visibly.
            if (animate) {
                val now = state.floatValue
                val breathe = 1.05f + 0.025f * sin(now * 0.18f)
                scaleX = breathe
                scaleY = breathe
                translationX = sin(now * 0.21f) * size.width * 0.014f
                translationY = cos(now * 0.17f) * size.height * 0.012f
            }
        }
    ) {
        // Hand the tick to the draw code; it reads `clockT` inside `drawScene`.
        clockT = if (animate) state.floatValue else 0f
        // clockT is assigned just above, inside this same lambda, so every helper called from
        // drawScene reads this Canvas's time for the frame.
        drawScene(scene)
    }
}

// ---------------------------------------------------------------------------
// Scene drawing
// ---------------------------------------------------------------------------
private fun DrawScope.drawScene(scene: Scene) {
    val w = size.width
    val h = size.height
    val night = scene.time == "night"

    // --- sky ---
    val skyTop = when (scene.time) {
        "sunset" -> c(0x5B4B8AL); "dawn" -> c(0x7FA8E0L)
        "night" -> c(0x0B1030L); else -> c(0x6EC1F2L)
    }
    val skyBot = when (scene.time) {
        "sunset" -> c(0xFFB079L); "dawn" -> c(0xFFD9B0L)
        "night" -> c(0x2F3578L); else -> c(0xDFF3FFL)
    }
    // The sky gradient runs from skyTop at the top to skyBot at the bottom. skyTop is reused later
    // to cut the moon into a crescent.
    drawRect(Brush.verticalGradient(listOf(skyTop, skyBot)), size = size)
    // In space, a flat dark fill covers the gradient entirely.
    if (scene.place == "space") drawRect(c(0x0A0B22L), size = size)

    // --- stars (night / space / stars extra) — gentle twinkle ---
    if (night || scene.place == "space" || scene.extras.contains("stars")) {
        // A linear congruential generator reseeded with 7 on every frame gives the same 46 star
        // positions each time, so only the brightness changes and the stars do not jump around.
        var s = 7
        repeat(46) { i ->
            s = (s * 1103515245 + 12345) and 0x7fffffff
            // s is kept non-negative by the mask, so s % 1000 falls in 0..999 and x lands anywhere
            // across the width.
            val x = (s % 1000) / 1000f * w
            s = (s * 1103515245 + 12345) and 0x7fffffff
            // Stars are kept within the top 60% of the height, above the ground line.
            val y = (s % 1000) / 1000f * h * 0.6f
            // Alpha runs from 0.15 to 0.95. Each star's phase is offset by 1.3 rad, so
            // neighbouring stars twinkle out of step. Every seventh star (i = 0, 7, …, 42, which
            // is seven stars) is drawn larger.
            val tw = 0.55f + 0.4f * wave(1.6f, i * 1.3f)
            drawCircle(Color.White.copy(alpha = tw.coerceIn(0f, 1f)), radius = if (i % 7 == 0) h * 0.007f else h * 0.0035f, center = Offset(x, y))
        }
        // one shooting star, rarely
        val cyc = (clockT % 11f) / 1.1f
        // cyc covers 0..1 only during the first 1.1 s of each 11 s cycle, and is larger the rest
        // of the time. For example, clockT = 22.55 gives 0.55 s into the cycle, so cyc = 0.5. The
        // clockT > 0 check keeps a still picture from showing a frozen streak.
        if (clockT > 0 && cyc in 0f..1f) {
            // The head moves from (0.15w, 0.08h) to (0.65w, 0.30h) over the 1.1 s. The tail trails
            // up and to the left and fades to transparent.
            val sx = w * (0.15f + 0.5f * cyc); val sy = h * (0.08f + 0.22f * cyc)
            drawLine(Brush.linearGradient(listOf(Color.Transparent, Color.White), Offset(sx - w * 0.1f, sy - h * 0.05f), Offset(sx, sy)),
                Offset(sx - w * 0.1f, sy - h * 0.05f), Offset(sx, sy), strokeWidth = h * 0.006f)
        }
    }

    // --- celestial body ---
    if (!night && !scene.extras.contains("moon") && scene.place != "space") {
        // A day sun sits high at 0.16h. Dawn and sunset suns sit at 0.5h, low against the horizon.
        val sunY = if (scene.time == "day") h * 0.16f else h * 0.5f
        for (i in 0 until 12) {
            // Twelve rays are spaced 30° apart and turn 6° per second, so the ray pattern looks
            // the same again every 5 seconds.
            val a = ((i * 30f + clockT * 6f) * PI / 180).toFloat()
            drawLine(c(0xFFE08AL).copy(alpha = 0.16f), Offset(w * 0.8f + cos(a) * h * 0.10f, sunY + sin(a) * h * 0.10f),
                Offset(w * 0.8f + cos(a) * h * 0.24f, sunY + sin(a) * h * 0.24f), strokeWidth = h * 0.012f)
        }
        // The soft halo swells slightly with wave. The solid disc above it has a fixed radius.
        drawCircle(c(0xFFE08AL).copy(alpha = 0.35f), radius = h * (0.14f + 0.008f * wave(1.1f)), center = Offset(w * 0.8f, sunY))
        drawCircle(c(0xFFD54FL), radius = h * 0.085f, center = Offset(w * 0.8f, sunY))
    } else if (night || scene.extras.contains("moon")) {
        // The moon is drawn at night or when the moon extra is asked for. A daytime space scene
        // therefore gets neither a sun nor a moon.
        drawCircle(c(0xFFF7DCL).copy(alpha = 0.22f + 0.05f * wave(0.8f)), radius = h * (0.13f + 0.006f * wave(0.8f)),
            center = Offset(w * 0.82f, h * 0.17f))
        drawCircle(c(0xFFF7DCL), radius = h * 0.085f, center = Offset(w * 0.82f, h * 0.17f))
        // Painting a smaller circle in the sky-top colour, offset up and to the right, covers part
        // of the disc and leaves a crescent.
        drawCircle(skyTop, radius = h * 0.07f, center = Offset(w * 0.855f, h * 0.15f)) // crescent
    }

    // --- clouds (slow drift) ---
    if ((scene.time == "day" || scene.extras.contains("clouds")) && scene.place != "space") {
        // Each cloud is three overlapping circles, with a rectangle filling the flat base between
        // them.
        fun cloud(x: Float, y: Float, r: Float) {
            val white = Color.White.copy(alpha = 0.9f)
            drawCircle(white, r, Offset(x, y)); drawCircle(white, r * 1.2f, Offset(x + r * 1.2f, y - r * 0.3f))
            drawCircle(white, r, Offset(x + r * 2.4f, y)); drawRect(white, Offset(x, y), Size(r * 2.4f, r))
        }
        // The modulo makes the cloud wrap from -0.2w to 1.1w. At 0.012w per second, one pass takes
        // about 108 s. The second cloud moves more slowly, so the two clouds slowly change their
        // spacing.
        cloud(((w * 0.2f + clockT * w * 0.012f) % (w * 1.3f)) - w * 0.2f, h * 0.15f, h * 0.06f)
        cloud(((w * 0.55f + clockT * w * 0.008f) % (w * 1.3f)) - w * 0.2f, h * 0.1f, h * 0.045f)

        // Distant birds (not at night)
        if (scene.time != "night") {
            for (i in 0 until 2) {
                // Birds cross a 1.2w-wide span at 0.035w per second, about 34 s per pass, starting
                // 0.1w off the left edge. The second bird trails the first by 0.09w.
                val bx = ((clockT * w * 0.035f) + i * w * 0.09f) % (w * 1.2f) - w * 0.1f
                val by = h * (0.2f + i * 0.04f) + wave(1.5f, i * 2f) * h * 0.01f
                // The fast wave (period about 0.7 s) lifts both wing tips together, while the body
                // point stays on the gliding path.
                val flap = wave(9f, i * 1.5f) * h * 0.014f
                val path = Path().apply {
                    moveTo(bx - h * 0.025f, by - flap)
                    quadraticBezierTo(bx - h * 0.01f, by + flap * 0.3f, bx, by)
                    quadraticBezierTo(bx + h * 0.01f, by + flap * 0.3f, bx + h * 0.025f, by - flap)
                }
                // Clouds are drawn only by day or when the clouds extra is asked for, so birds
                // only appear in those scenes, and this check also keeps them out of a night scene
                // with clouds.
                drawPath(path, Color(0xFF3A3A55).copy(alpha = 0.7f), style = Stroke(width = h * 0.004f))
            }
        }
    }

    // --- rainbow ---
    if (scene.extras.contains("rainbow")) {
        val cols = listOf(0xE5484D, 0xF5A524, 0xF5E642, 0x46A758, 0x3E63DD, 0x8E4EC6)
        cols.forEachIndexed { i, col ->
            val r = h * (0.62f - i * 0.03f)
            // Six bands shrink by 0.03h each, from radius 0.62h down to 0.47h. All are upper
            // half-arcs (start 180°, sweep 180°) centred at (0.5w, 0.72h), so their feet sink
            // behind the ground drawn next.
            drawArc(c(col).copy(alpha = 0.72f + 0.1f * wave(1.2f, i * 0.5f)), 180f, 180f, false,
                Offset(w * 0.5f - r, h * 0.72f - r), Size(r * 2, r * 2), style = Stroke(width = h * 0.03f))
        }
    }

    // --- ground / place scenery ---
    val groundY = groundLevel(scene.place, w, h)

    // --- characters ---
    val who = scene.who.take(3)
    // u is the base size unit for every character, so characters scale with the canvas height and
    // not its width.
    val u = h * 0.20f                       // base size unit for characters
    who.forEachIndexed { i, kind ->
        val slot = (i + 1f) / (who.size + 1f)
        // Characters are spread evenly across the middle 64% of the width. With three characters,
        // slots 0.25, 0.5 and 0.75 put them at 0.34w, 0.5w and 0.66w. A single character stands at
        // 0.5w.
        val x = w * (0.18f + 0.64f * slot) + (if (who.size == 1) 0f else 0f)
        // Every second character stands 0.04h lower, so a row of three overlaps in depth instead
        // of lining up flat.
        val y = groundY + (if (i % 2 == 1) h * 0.04f else 0f)
        // Elephants and dragons are drawn a quarter larger than the others.
        val charSize = if (kind == "elephant" || kind == "dragon") u * 1.25f else u
        val phase = i * 1.7f
        // The same wave drives both a small vertical shift and a vertical stretch pivoted at the
        // feet, which gives a breathing bob. A phase of 1.7 rad per index keeps the characters out
        // of sync.
        withTransform({
            translate(0f, wave(2.2f, phase) * charSize * 0.012f)
            scale(1f, 1f + wave(2.2f, phase) * 0.012f, pivot = Offset(x, y))
        }) {
            critter(kind, x, y, charSize, phase)
        }
    }

    // --- extras in front ---
    extrasInFront(scene, w, h, groundY)

    // --- night colour wash & fireflies in outdoor nights ---
    if (night) drawRect(c(0x0B1030L).copy(alpha = 0.18f), size = size)
    // The night wash is drawn over the characters and extras, and the fireflies come after it so
    // they stay bright. Fireflies appear only at outdoor places on this list.
    if (night && scene.place in setOf("forest", "meadow", "garden", "river", "village", "mountain", "castle"))
        fireflies(w, h)

    // --- butterflies in daylight meadows, gardens and forests ---
    if (!night && scene.time != "sunset" && scene.place in setOf("meadow", "garden", "forest")) {
        // Butterflies appear only by day or at dawn, and only in meadows, gardens and forests.
        butterflies(w, h)
    }

    // --- snow particles ---
    if (scene.place == "snow") snowfall(w, h)
    // --- space dust ---
    if (scene.place == "space") repeat(3) { i ->
        drawCircle(Color.White.copy(alpha = 0.2f), h * 0.004f,
            Offset(((clockT * w * (0.01f + i * 0.004f) + i * w * 0.3f) % w), h * (0.15f + i * 0.2f)))
    }

    // --- god-ray / vignette for depth ---
    if (!night && scene.place !in setOf("cave", "bedroom", "space"))
        // A warm radial glow is centred where the daytime sun sits. It is skipped at night and for
        // indoor or space places.
        drawRect(Brush.radialGradient(listOf(c(0xFFE9A8L).copy(alpha = 0.16f), Color.Transparent),
            center = Offset(w * 0.8f, h * 0.16f), radius = w * 0.7f), size = size)
    // A dark vignette is drawn last over every scene. It is transparent at the centre and darkens
    // towards the corners.
    drawRect(Brush.radialGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.28f)),
        center = Offset(w * 0.5f, h * 0.5f), radius = w * 0.78f), size = size)
}

// ---------------------------------------------------------------------------
// Ground / place scenery. Returns the y of the "feet line".
// ---------------------------------------------------------------------------
private fun DrawScope.groundLevel(place: String, w: Float, h: Float): Float {
    val gLight = c(0x6FBF6AL); val gDark = c(0x4FA35AL)
    // Each place paints its own background between the sky and the characters. Later draws cover
    // earlier ones, so hills come before the ground band and props go on top. The returned feet
    // line is 0.74h for every place, whatever the scenery.
    when (place) {
        "sea" -> {
            // deep water below a shore line; ripples
            drawRect(Brush.verticalGradient(listOf(c(0x3E96D6L), c(0x16508CL)), startY = h * 0.5f, endY = h),
                Offset(0f, h * 0.5f), Size(w, h * 0.5f))
            // Five ripples run 0.08h apart down the water. Each lower one moves faster and has a
            // different phase.
            repeat(5) { i -> ripple(w, h * (0.56f + i * 0.08f), h * 0.008f, 1f + i * 0.25f, i * 1.3f, 0.35f) }
        }
        "beach" -> {
            // The sea band spans 0.5h to 0.75h. The sand drawn next starts at 0.72h and covers its
            // lower edge, which leaves a clean shoreline.
            drawRect(c(0x4DA6D9L), Offset(0f, h * 0.5f), Size(w, h * 0.25f))             // sea
            drawRect(c(0xF0DDA8L), Offset(0f, h * 0.72f), Size(w, h * 0.28f))            // sand
            repeat(3) { i -> ripple(w, h * (0.56f + i * 0.05f), h * 0.006f, 1f + i * 0.3f, i * 1.1f, 0.4f) }
            // The foam line rides up and down by 1% of the height above the sand edge.
            drawRect(Color.White.copy(alpha = 0.6f), Offset(0f, h * (0.70f + 0.01f * wave(0.9f))), Size(w, h * 0.025f)) // foam
        }
        "river" -> {
            hill(gDark, w * 0.3f, h * 0.60f, w * 1.2f, h * 0.9f); hill(gLight, w * 0.85f, h * 0.64f, w * 1.2f, h * 0.9f)
            drawRect(gLight, Offset(0f, h * 0.74f), Size(w, h * 0.26f))
            // The river is a flat oval placed in front of the characters' feet line. Its ripples
            // are kept inside it by passing 0.6w as the span and 0.2w as the start.
            drawOval(c(0x4DA6D9L), Offset(w * 0.1f, h * 0.84f), Size(w * 0.8f, h * 0.12f))
            repeat(2) { i -> ripple(w * 0.6f, h * (0.88f + i * 0.03f), h * 0.004f, 1.2f + i * 0.3f, i * 1.7f, 0.45f, startX = w * 0.2f) }
            tree(w * 0.1f, h * 0.70f, h * 0.45f, c(0x2F8F4EL)); tree(w * 0.92f, h * 0.70f, h * 0.45f, c(0x2F8F4EL))
        }
        "castle" -> {
            // A wide hill forms the mound behind the castle. The ground band drawn at the end
            // covers the castle's base.
            hill(gDark, w * 0.5f, h * 0.66f, w * 1.6f, h * 0.9f)
            val stone = c(0xC9C3D6L)
            // The central keep spans 0.34w to 0.66w.
            drawRect(stone, Offset(w * 0.34f, h * 0.36f), Size(w * 0.32f, h * 0.40f))
            // The two towers sit at 0.28w and 0.62w, each 0.10w wide and taller than the keep.
            listOf(0.28f, 0.62f).forEach { x ->
                drawRect(stone, Offset(w * x, h * 0.26f), Size(w * 0.10f, h * 0.50f))
                // Each roof triangle overhangs its tower by 0.01w on both sides, with the peak at
                // 0.12h.
                drawPath(Path().apply { moveTo(w * (x - 0.01f), h * 0.26f); lineTo(w * (x + 0.05f), h * 0.12f); lineTo(w * (x + 0.11f), h * 0.26f); close() }, c(0xB14E6AL))
            }
            drawRoundRect(c(0x6B4A8BL), Offset(w * 0.45f, h * 0.60f), Size(w * 0.10f, h * 0.16f), CornerRadius(w * 0.05f))
            drawRect(gLight, Offset(0f, h * 0.76f), Size(w, h * 0.24f))
        }
        "village" -> {
            hill(gDark, w * 0.3f, h * 0.60f, w * 1.2f, h * 0.9f); hill(gLight, w * 0.85f, h * 0.64f, w * 1.2f, h * 0.9f)
            drawRect(gLight, Offset(0f, h * 0.74f), Size(w, h * 0.26f))
            house(w * 0.12f, h * 0.72f, h * 0.30f); house(w * 0.88f, h * 0.72f, h * 0.34f); house(w * 0.30f, h * 0.68f, h * 0.20f)
        }
        "forest" -> {
            hill(gDark, w * 0.3f, h * 0.60f, w * 1.1f, h * 0.9f); hill(gLight, w * 0.8f, h * 0.64f, w * 1.3f, h * 0.92f)
            listOf(0.08f, 0.20f, 0.78f, 0.90f).forEach { tree(w * it, h * 0.70f, h * 0.55f, c(0x2F8F4EL)) }
            drawRect(gLight, Offset(0f, h * 0.74f), Size(w, h * 0.26f))
        }
        "garden", "meadow" -> {
            hill(gDark, w * 0.25f, h * 0.58f, w * 1.2f, h * 0.9f); hill(gLight, w * 0.85f, h * 0.62f, w * 1.2f, h * 0.9f)
            drawRect(gLight, Offset(0f, h * 0.74f), Size(w, h * 0.26f))
            if (place == "garden") { // a fence
                // Ten pickets are spaced 0.10w apart, with one rail crossing them at 0.66h.
                for (i in 0 until 10) drawRect(c(0xF4EEE2L), Offset(w * (0.04f + i * 0.10f), h * 0.60f), Size(w * 0.04f, h * 0.17f))
                drawRect(c(0xF4EEE2L), Offset(0f, h * 0.66f), Size(w, h * 0.02f))
            }
            flowers(w, h)
        }
        "mountain" -> {
            // Two overlapping triangles make the mountain range. The back peak is lighter and
            // drawn first, so the nearer, darker peak covers it.
            drawPath(Path().apply { moveTo(0f, h * 0.75f); lineTo(w * 0.25f, h * 0.28f); lineTo(w * 0.50f, h * 0.75f); close() }, c(0x7C8BA8L))
            drawPath(Path().apply { moveTo(w * 0.30f, h * 0.75f); lineTo(w * 0.62f, h * 0.20f); lineTo(w * 1.00f, h * 0.75f); close() }, c(0x5F6E8FL))
            // The snowcap is a small triangle sharing the tip of the tall peak at (0.62w, 0.20h).
            drawPath(Path().apply { moveTo(w * 0.62f, h * 0.20f); lineTo(w * 0.55f, h * 0.32f); lineTo(w * 0.69f, h * 0.32f); close() }, Color.White) // snowcap
            hill(gDark, w * 0.5f, h * 0.68f, w * 1.4f, h * 0.9f)
            drawRect(gDark, Offset(0f, h * 0.76f), Size(w, h * 0.24f))
        }
        "snow" -> {
            hill(c(0xE6EEF5L), w * 0.3f, h * 0.60f, w * 1.2f, h * 0.9f); hill(Color.White, w * 0.85f, h * 0.64f, w * 1.2f, h * 0.9f)
            drawRect(Color.White, Offset(0f, h * 0.74f), Size(w, h * 0.26f))
            listOf(0.10f, 0.22f, 0.86f).forEach { pine(w * it, h * 0.72f, h * 0.50f, snow = true) }
        }
        "cave" -> {
            // A cave replaces the whole sky with a rock fill and a dark mouth, so the sun, clouds
            // and stars drawn earlier are painted over.
            drawRect(c(0x3B2F2AL), size = Size(w, h))
            drawOval(c(0x1B1512L), Offset(w * 0.15f, h * 0.12f), Size(w * 0.7f, h * 0.8f))
            drawRect(c(0x4A3C34L), Offset(0f, h * 0.76f), Size(w, h * 0.24f))
            // A faint warm circle lights the middle of the cave where the characters stand.
            drawCircle(c(0xFFD27AL).copy(alpha = 0.18f), radius = h * 0.40f, center = Offset(w * 0.5f, h * 0.55f)) // torch
        }
        "bedroom" -> {
            drawRect(c(0x6C5FA8L), size = Size(w, h))                 // wall
            drawRect(c(0x8B6A4AL), Offset(0f, h * 0.78f), Size(w, h * 0.22f)) // floor
            // The window pane has a small moon, and two pale bars across it form the frame cross.
            drawRect(c(0x0B1030L), Offset(w * 0.08f, h * 0.14f), Size(w * 0.22f, h * 0.36f)) // window
            drawCircle(c(0xFFF7DCL), radius = h * 0.05f, center = Offset(w * 0.20f, h * 0.26f))
            drawRect(c(0xF4EEE2L), Offset(w * 0.08f, h * 0.31f), Size(w * 0.22f, h * 0.012f))
            drawRect(c(0xF4EEE2L), Offset(w * 0.19f, h * 0.14f), Size(w * 0.012f, h * 0.36f))
            // bed + blanket with a pillow
            drawRoundRect(c(0xB4C6F0L), Offset(w * 0.45f, h * 0.60f), Size(w * 0.45f, h * 0.20f), CornerRadius(h * 0.03f))
            drawRoundRect(c(0x3E63DDL), Offset(w * 0.45f, h * 0.68f), Size(w * 0.45f, h * 0.12f), CornerRadius(h * 0.03f))
            drawRoundRect(Color.White, Offset(w * 0.47f, h * 0.58f), Size(w * 0.14f, h * 0.07f), CornerRadius(h * 0.03f))
        }
        "space" -> {
            // Two planets, one ringed by a thin elliptical stroke, float over a curved grey
            // surface that extends past both edges.
            drawCircle(c(0xE5894AL), radius = h * 0.12f, center = Offset(w * 0.2f, h * 0.3f))
            drawCircle(c(0x7B6FD6L), radius = h * 0.07f, center = Offset(w * 0.6f, h * 0.2f))
            drawArc(c(0xF0D9A0L), 0f, 360f, false, Offset(w * 0.6f - h * 0.12f, h * 0.2f - h * 0.02f), Size(h * 0.24f, h * 0.04f), style = Stroke(width = h * 0.008f))
            // The surface oval starts at -0.1w and is 1.2w wide, so its curve runs off both sides
            // of the picture.
            drawOval(c(0x5C5A82L), Offset(-w * 0.1f, h * 0.82f), Size(w * 1.2f, h * 0.5f))
        }
        else -> { // any other place: a plain hill
            hill(gDark, w * 0.3f, h * 0.60f, w * 1.2f, h * 0.9f)
            drawRect(gLight, Offset(0f, h * 0.74f), Size(w, h * 0.26f))
        }
    }
    // Characters are placed on this line. The campfire and the house extra are positioned relative
    // to it.
    return h * 0.74f
}

/**
 * Draws 14 nodding flowers in the strip just below the feet line. It is used by the meadow and
 * garden ground and by the flowers extra.
 */
private fun DrawScope.flowers(w: Float, h: Float) {
    val cols = listOf(0xF2668BL, 0xFFD54FL, 0xFFFFFFL, 0xB27BF2L)
    for (i in 0 until 14) {
        // x steps by 0.071w and stays inside 0.03w..0.953w. y takes (i·37) mod 10 hundredths, so i
        // = 1 gives 7 and y = 0.95h, which scatters the heads between 0.88h and 0.97h.
        val x = w * (0.03f + (i * 0.071f) % 0.95f); val y = h * (0.88f + (i * 37 % 10) / 100f)
        // The stem's foot stays fixed while its top and the flower head shift sideways together by
        // up to 0.004h.
        val nod = wave(1.6f, i * 0.9f) * h * 0.004f
        drawLine(c(0x3F8F4AL), Offset(x, y + h * 0.03f), Offset(x + nod, y), strokeWidth = h * 0.004f)
        drawCircle(c(cols[i % cols.size]), radius = h * 0.014f, center = Offset(x + nod, y))
        drawCircle(c(0xFFD54FL), radius = h * 0.006f, center = Offset(x + nod, y))
    }
}

private fun DrawScope.ripple(w: Float, y: Float, amp: Float, speed: Float, phase: Float, alpha: Float, startX: Float = 0f) {
    val path = Path()
    val steps = 36
    for (s in 0..steps) {
        val px = startX + w * s / steps
        // Each step advances the wave by 0.55 rad along x, so one line shows about three crests.
        val py = y + sin(s * 0.55f + clockT * speed + phase) * amp
        if (s == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    drawPath(path, Color.White.copy(alpha = alpha), style = Stroke(width = amp * 0.7f))
}

// ---------------------------------------------------------------------------
// Extras drawn over the scenery and in front of the characters
// ---------------------------------------------------------------------------
private fun DrawScope.extrasInFront(scene: Scene, w: Float, h: Float, groundY: Float) {
    // flower meadow on top of bedroom etc.
    if (scene.extras.contains("flowers") && scene.place != "meadow" && scene.place != "garden") flowers(w, h)
    // Flowers and the house are skipped in places whose ground already draws them, so they are not
    // painted twice.
    if (scene.extras.contains("house") && scene.place != "village") house(w * 0.9f, groundY, h * 0.28f)
    // campfire
    if (scene.extras.contains("campfire")) {
        // The fire sits 0.17h below the feet line, in the foreground in front of the characters.
        val x = w * 0.5f; val y = groundY + h * 0.17f
        // Two waves at unrelated speeds are summed, so the flame height varies between 0.8 and 1.2
        // without an obvious repeat.
        val flick = 1f + 0.12f * wave(13f) + 0.08f * wave(7.3f, 1f)
        drawCircle(c(0xFF8A00L).copy(alpha = 0.22f + 0.1f * flick), radius = h * 0.09f * flick, center = Offset(x, y - h * 0.03f))
        // The outer flame's tip sways sideways and its height follows flick. The smaller yellow
        // core drawn next shares the same base.
        drawPath(Path().apply { moveTo(x + wave(9f) * h * 0.006f, y - h * 0.10f * flick); lineTo(x - h * 0.04f, y); lineTo(x + h * 0.04f, y); close() }, c(0xFF8A00L))
        drawPath(Path().apply { moveTo(x, y - h * 0.06f * flick); lineTo(x - h * 0.02f, y); lineTo(x + h * 0.02f, y); close() }, c(0xFFD54FL))
        drawRect(c(0x6B4A2BL), Offset(x - h * 0.06f, y), Size(h * 0.12f, h * 0.015f))
        // floating embers
        repeat(5) { s ->
            val life = (clockT * 0.7f + s * 0.2f) % 1f
            // life is the fractional part of clockT·0.7 plus an offset of 0.2 per ember, so each
            // ember rises 0.16h and fades out over about 1.43 s. The five embers are spread evenly
            // through that cycle.
            drawCircle(c(0xFFD54FL).copy(alpha = 1f - life), h * 0.004f,
                Offset(x + sin(s * 2.3f + clockT) * h * 0.03f * life, y - h * 0.10f - life * h * 0.16f))
        }
    }
    // boat (rocks gently)
    if (scene.extras.contains("boat")) {
        // The boat bobs 0.008h up and down around 0.72h, independently of its rocking.
        val x = w * 0.5f; val y = h * 0.72f + wave(1.3f) * h * 0.008f
        // rotate takes degrees, so the hull, mast and sail tilt up to 3° either way about the
        // middle of the hull's bottom.
        val r = wave(1.1f) * 3f
        rotate(r, pivot = Offset(x, y + h * 0.05f)) {
            drawPath(Path().apply { moveTo(x - h * 0.12f, y); lineTo(x + h * 0.12f, y); lineTo(x + h * 0.07f, y + h * 0.05f); lineTo(x - h * 0.07f, y + h * 0.05f); close() }, c(0xA0602BL))
            drawRect(c(0x6B4A2BL), Offset(x - h * 0.004f, y - h * 0.16f), Size(h * 0.008f, h * 0.16f)) // mast
            drawPath(Path().apply { moveTo(x + h * 0.01f, y - h * 0.16f); lineTo(x + h * 0.10f, y - h * 0.02f); lineTo(x + h * 0.01f, y - h * 0.02f); close() }, Color.White) // sail
        }
    }
    // balloon
    if (scene.extras.contains("balloon")) {
        // The balloon drifts on two slow waves with different speeds and phases, so its path
        // traces a loop instead of a straight line.
        val x = w * 0.7f + wave(0.7f) * h * 0.02f; val y = h * 0.30f + wave(0.9f, 1f) * h * 0.025f
        drawOval(c(0xE5484DL), Offset(x - h * 0.07f, y - h * 0.09f), Size(h * 0.14f, h * 0.18f))
        drawRect(c(0x6B4A2BL), Offset(x - h * 0.02f, y + h * 0.12f), Size(h * 0.04f, h * 0.03f))
        drawLine(c(0x6B4A2BL), Offset(x, y + h * 0.09f), Offset(x, y + h * 0.12f), strokeWidth = h * 0.004f)
    }
    // lantern glow
    if (scene.extras.contains("lantern")) {
        val x = w * 0.12f; val y = h * 0.55f
        // The glow's alpha and radius share one fast wave, so the light brightens as it grows.
        drawCircle(c(0xFFD27AL).copy(alpha = 0.26f + 0.08f * wave(5f)), radius = h * (0.10f + 0.006f * wave(5f)), center = Offset(x, y))
        drawRoundRect(c(0xFFD27AL), Offset(x - h * 0.02f, y - h * 0.03f), Size(h * 0.04f, h * 0.06f), CornerRadius(h * 0.01f))
    }
}

// ---------------------------------------------------------------------------
// Little scene props
// ---------------------------------------------------------------------------
private fun DrawScope.hill(color: Color, cx: Float, top: Float, width: Float, bottom: Float) {
    // The oval is twice as tall as top..bottom, so only its rounded upper half shows above the
    // ground band. Its gradient runs from a slightly lighter tint at the top, with red and green
    // raised by 0.08 and capped at 1, down to the given colour.
    drawOval(Brush.verticalGradient(listOf(color.copy(red = (color.red + 0.08f).coerceAtMost(1f), green = (color.green + 0.08f).coerceAtMost(1f)), color), top, bottom),
        Offset(cx - width / 2, top), Size(width, (bottom - top) * 2))
}

/**
 * The trunk stays fixed while the three leaf circles sway. The side clumps sway 1.3 times as far
 * as the crown, so the canopy bends rather than slides.
 */
private fun DrawScope.tree(x: Float, base: Float, hgt: Float, leaf: Color) {
    drawRect(c(0x7A5230L), Offset(x - hgt * 0.04f, base - hgt * 0.35f), Size(hgt * 0.08f, hgt * 0.35f)) // trunk
    // Using x as the phase makes trees at different positions sway out of step.
    val sway = wave(1.1f, x * 0.01f) * hgt * 0.02f
    drawCircle(leaf, hgt * 0.24f, Offset(x + sway, base - hgt * 0.55f))
    drawCircle(leaf.copy(alpha = 0.9f), hgt * 0.18f, Offset(x - hgt * 0.15f + sway * 1.3f, base - hgt * 0.45f))
    drawCircle(leaf.copy(alpha = 0.9f), hgt * 0.18f, Offset(x + hgt * 0.15f + sway * 1.3f, base - hgt * 0.45f))
    drawCircle(Color.White.copy(alpha = 0.1f), hgt * 0.12f, Offset(x - hgt * 0.06f + sway, base - hgt * 0.62f))
}

/**
 * Three stacked triangles narrow going up, from 0.30·hgt to 0.18·hgt half-width. With snow set,
 * all tiers are drawn in the pale colour instead of green.
 */
private fun DrawScope.pine(x: Float, base: Float, hgt: Float, snow: Boolean) {
    drawRect(c(0x6B4A2BL), Offset(x - hgt * 0.03f, base - hgt * 0.15f), Size(hgt * 0.06f, hgt * 0.15f))
    for (i in 0 until 3) {
        // Tiers are spaced 0.28·hgt apart starting 0.35·hgt above the base, and each overlaps the
        // one below it.
        val y = base - hgt * (0.35f + i * 0.28f); val ww = hgt * (0.30f - i * 0.06f)
        drawPath(Path().apply { moveTo(x, y - hgt * 0.35f); lineTo(x - ww, y + hgt * 0.1f); lineTo(x + ww, y + hgt * 0.1f); close() },
            if (snow) c(0xE8F1F8L) else c(0x2F7D4FL))
    }
}

/**
 * The walls are s wide and 0.6s tall. The roof rises to 1.1s above base and overhangs by 0.12s on
 * each side. The door and the lit window are placed in proportion to s.
 */
private fun DrawScope.house(x: Float, base: Float, s: Float) {
    drawRect(c(0xF2D7B0L), Offset(x - s * 0.5f, base - s * 0.6f), Size(s, s * 0.6f))
    drawPath(Path().apply { moveTo(x - s * 0.62f, base - s * 0.6f); lineTo(x, base - s * 1.1f); lineTo(x + s * 0.62f, base - s * 0.6f); close() }, c(0xC8553DL))
    drawRect(c(0x8B5A2BL), Offset(x - s * 0.1f, base - s * 0.32f), Size(s * 0.2f, s * 0.32f))
    drawRect(c(0xFFE08AL), Offset(x + s * 0.2f, base - s * 0.5f), Size(s * 0.18f, s * 0.16f))
}

/**
 * Two butterflies wander along separate figure paths around 0.3w and 0.65w, between 0.55h and
 * 0.63h.
 */
private fun DrawScope.butterflies(w: Float, h: Float) {
    for (i in 0 until 2) {
        val x = w * (0.3f + i * 0.35f) + sin(clockT * 0.45f + i * 2f) * w * 0.12f
        val y = h * (0.55f + i * 0.08f) + sin(clockT * 0.9f + i) * h * 0.05f
        // The opening runs from 0.25 to 1. Taking the absolute value of sin makes wings beat twice
        // per sine period, about every 0.45 s. The left wing oval grows leftward from x and the
        // right one rightward, so the body line stays centred.
        val open = 0.25f + 0.75f * kotlin.math.abs(sin(clockT * 7f + i))
        val col = if (i == 0) c(0xF2668BL) else c(0xB27BF2L)
        val s = h * 0.022f
        // Left wing
        drawOval(col, Offset(x - s * open * 1.4f, y - s), Size(s * open * 1.4f, s * 1.6f))
        // Right wing
        drawOval(col, Offset(x, y - s), Size(s * open * 1.4f, s * 1.6f))
        // Body
        drawLine(c(0x3A2A3AL), Offset(x, y - s * 0.6f), Offset(x, y + s * 0.8f), strokeWidth = s * 0.2f)
    }
}

/**
 * Forty flakes fall, each looping from the top to just below the bottom edge. They use five speed
 * classes from 0.05 to 0.098 of a fall per second, so the slowest takes 20 s.
 */
private fun DrawScope.snowfall(w: Float, h: Float) {
    for (i in 0 until 40) {
        // i mod 5 picks the speed and i mod 3 picks one of three flake sizes, so neighbouring
        // flakes differ in both.
        val spd = 0.05f + (i % 5) * 0.012f
        val x = w * ((i * 0.137f) % 1f) + sin(clockT * 0.8f + i) * w * 0.012f
        // Each flake starts at a fixed fraction of the height, then the sum is wrapped to 0..1 and
        // stretched to 1.05h, so a flake leaves the bottom before it reappears at the top.
        val y = ((clockT * spd + (i * 0.173f) % 1f) % 1f) * h * 1.05f
        drawCircle(Color.White.copy(alpha = 0.85f), h * (0.004f + (i % 3) * 0.002f), Offset(x, y))
    }
}

/**
 * Twelve fireflies hover around fixed spots between 0.08w and 0.94w and between 0.50h and 0.85h.
 * Each drifts on its own sin/cos loop.
 */
private fun DrawScope.fireflies(w: Float, h: Float) {
    for (i in 0 until 12) {
        val x = w * (0.08f + (i * 0.077f) % 0.86f) + sin(clockT * 0.5f + i * 1.7f) * w * 0.03f
        val y = h * (0.50f + (i * 0.043f) % 0.35f) + cos(clockT * 0.4f + i * 2.1f) * h * 0.04f
        // Brightness a runs 0..1. The halo gets up to 25% alpha, while the core never drops below
        // 40%, so a dim firefly is still visible.
        val a = (0.5f + 0.5f * sin(clockT * 2.2f + i * 1.3f)).coerceIn(0f, 1f)
        drawCircle(c(0xFFF2A0L).copy(alpha = 0.25f * a), radius = h * 0.025f, center = Offset(x, y))
        drawCircle(c(0xFFF7C8L).copy(alpha = 0.4f + 0.6f * a), radius = h * 0.006f, center = Offset(x, y))
    }
}

// ---------------------------------------------------------------------------
// Characters. groundY = the y of the feet line; cx = centre x; u = size unit.
// Every critter is drawn in front view with a ground shadow, a highlight and
// per-species parts; tails and wings sway. `phase` desynchronises the sway.
// ---------------------------------------------------------------------------
private fun look(kind: String) = when (kind) {
    "bear"     -> Look(c(0x9C6B3FL), c(0xE8C79BL))
    "rabbit"   -> Look(c(0xF2EEE8L), Color.White)
    "fox"      -> Look(c(0xE8803AL), Color.White)
    "mouse"    -> Look(c(0xB8B8C4L), c(0xF0EEF2L))
    "cat"      -> Look(c(0x8F9BAAL), c(0xE6EAF0L))
    "dog"      -> Look(c(0xD9A864L), c(0xF6E4C4L))
    "owl"      -> Look(c(0x8B6B4AL), c(0xE8D5B0L))
    "dragon"   -> Look(c(0x5DBB7AL), c(0xE8E096L))
    "hedgehog" -> Look(c(0x7A5C46L), c(0xF0D4B0L))
    "unicorn"  -> Look(Color.White, c(0xF6EEF8L))
    "elephant" -> Look(c(0xA3AEC2L), c(0xDCE2EEL))
    "duck"     -> Look(c(0xFFD84DL), c(0xFFF0A0L))
    "frog"     -> Look(c(0x6BC16BL), c(0xD6F0B0L))
    "fairy"    -> Look(c(0xF7D2B8L), c(0xF48FB1L))
    else       -> Look(c(0xF7D2B8L), c(0x6C8EF5L)) // child and others
}

/**
 * Builds a front-view character from layers in a fixed order: shadow, parts behind the body, body,
 * feet, ears, head, face, cheeks. Each later layer covers the roots of earlier ones, so tails,
 * wings and ears look attached. All sizes scale from u, and heights are measured up from groundY.
 */
private fun DrawScope.critter(kind: String, cx: Float, groundY: Float, u: Float, phase: Float = 0f) {
    val l = look(kind)
    val dark = c(0x2B2233L)

    // Head is the dominant feature, chibi-style.
    val headY = groundY - u * 1.28f
    // The head centre sits 1.28u above the feet, overlapping the top of the body at groundY - u.
    // Owls get a slightly larger head.
    val headR = u * if (kind == "owl") 0.46f else 0.42f
    val bodyTop = groundY - u * 1.00f
    // Eyes close for 0.14 s out of every 4.2 s. Phase shifts each character's blink: phase 1.7
    // moves it by 2.21 s. The clockT > 0 check keeps a still picture open-eyed.
    val blink = clockT > 0f && ((clockT + phase * 1.3f) % 4.2f) < 0.14f

    // --- ground shadow (sells the depth under everything) ---
    drawOval(Color.Black.copy(alpha = 0.18f), Offset(cx - u * 0.5f, groundY - u * 0.05f), Size(u, u * 0.12f))

    // --- behind-body parts & accessories ---
    when (kind) {
        "dragon" -> { // wing + tail
            // Only the wing's outer tip moves, up to 0.12u, while its root under the body stays
            // put.
            val flap = wave(2.6f, phase) * u * 0.12f
            drawPath(Path().apply { moveTo(cx - u * 0.1f, bodyTop + u * 0.2f); lineTo(cx - u * 0.75f, bodyTop - u * 0.3f - flap); lineTo(cx - u * 0.55f, bodyTop + u * 0.5f); close() }, c(0x3E9C5CL))
            drawOval(l.body, Offset(cx + u * 0.3f, groundY - u * 0.4f), Size(u * 0.7f, u * 0.2f))
        }
        "fox" -> { // bushy tail anchored at the hip, wagging
            // The tail swings up to 7° either way about a hip pivot. The white tip circle is
            // inside the same rotation, so it moves with the tail.
            val w2 = wave(3.0f, phase) * 7f
            rotate(w2, pivot = Offset(cx + u * 0.25f, groundY - u * 0.55f)) {
                drawOval(l.body, Offset(cx + u * 0.25f, groundY - u * 0.70f), Size(u * 0.7f, u * 0.30f))
                drawCircle(Color.White, u * 0.10f, Offset(cx + u * 0.90f, groundY - u * 0.55f))
            }
        }
        "owl" -> { // wings at the side
            drawOval(c(0x6E5238L), Offset(cx - u * 0.62f, bodyTop + u * 0.05f), Size(u * 0.32f, u * 0.75f))
            drawOval(c(0x6E5238L), Offset(cx + u * 0.30f, bodyTop + u * 0.05f), Size(u * 0.32f, u * 0.75f))
        }
        "fairy" -> { // shimmering wings
            val f = 0.75f + 0.25f * wave(7f, phase)
            drawOval(Color.White.copy(alpha = 0.7f), Offset(cx - u * 0.15f - u * 0.6f * f, bodyTop - u * 0.1f), Size(u * 0.6f * f, u * 0.8f))
            drawOval(Color.White.copy(alpha = 0.7f), Offset(cx + u * 0.15f, bodyTop - u * 0.1f), Size(u * 0.6f * f, u * 0.8f))
        }
        "cat", "dog", "mouse" -> { // tail peeking out behind the body
            // Dogs wag up to 14° either way, cats and mice 8°. The arc's upper half is stroked and
            // pivoted near the hip.
            val tw = wave(3.4f, phase) * if (kind == "dog") 14f else 8f
            rotate(tw, pivot = Offset(cx + u * 0.35f, groundY - u * 0.5f)) {
                drawArc(l.body, 200f, 160f, false, Offset(cx + u * 0.30f, groundY - u * 0.80f), Size(u * 0.60f, u * 0.60f), style = Stroke(width = u * 0.09f))
            }
        }
    }

    // --- body: soft ball with depth shadow ---
    val bodyColor = if (kind == "child") c(0x3E63DDL) else if (kind == "fairy") c(0xF48FB1L) else l.body
    // Child and fairy bodies use clothing colours from the branch above instead of the body colour
    // in Look.
    drawOval(bodyColor, Offset(cx - u * 0.42f, bodyTop), Size(u * 0.84f, u * 0.95f))
    drawOval(Color.White.copy(alpha = 0.14f), Offset(cx - u * 0.34f, bodyTop + u * 0.06f), Size(u * 0.30f, u * 0.5f)) // highlight
    drawOval(Color.Black.copy(alpha = 0.10f), Offset(cx - u * 0.36f, bodyTop + u * 0.66f), Size(u * 0.72f, u * 0.30f)) // depth

    // belly patch — skipped for the dressed child/fairy whose clothes cover the front
    if (kind != "child" && kind != "fairy")
        // The belly patch sits in the lower middle of the body, over the highlight and shading
        // ovals drawn just before.
        drawOval(l.belly, Offset(cx - u * 0.26f, bodyTop + u * 0.25f), Size(u * 0.52f, u * 0.62f))

    // hedgehog spines along the back
    if (kind == "hedgehog") for (i in -3..3) drawCircle(c(0x5A4232L), u * 0.10f, Offset(cx + i * u * 0.12f, bodyTop + u * 0.05f + abs(i) * u * 0.04f))

    // --- feet ---
    drawOval(l.body, Offset(cx - u * 0.38f, groundY - u * 0.12f), Size(u * 0.30f, u * 0.14f))
    // Both feet use the body colour and sit just above the feet line, inside the ground shadow.
    drawOval(l.body, Offset(cx + u * 0.08f, groundY - u * 0.12f), Size(u * 0.30f, u * 0.14f))

    // --- EARS / headgear (behind the head) ---
    when (kind) {
        "rabbit", "dog" -> {} // ears drawn below
        "cat", "fox", "owl", "unicorn", "dragon" -> for (s in listOf(-1, 1)) {
            // Pointed ears are mirrored by s = -1 and +1. Dragons get gold horns in the same
            // shape.
            drawPath(Path().apply { moveTo(cx + s * headR * 0.95f, headY - headR * 0.2f); lineTo(cx + s * headR * 0.7f, headY - headR * 1.35f); lineTo(cx + s * headR * 0.15f, headY - headR * 0.85f); close() }, if (kind == "dragon") c(0xE0B33AL) else l.body)
        }
    }

    // --- other ears ---
    when (kind) {
        "rabbit" -> for (s in listOf(-1, 1)) {
            // The rabbit's tall ears rise about 2.2 head radii above the head centre, with a
            // narrower inner lining.
            drawOval(l.body, Offset(cx + s * headR * 0.45f - headR * 0.20f, headY - headR * 2.2f), Size(headR * 0.40f, headR * 1.5f))
            drawOval(l.inner, Offset(cx + s * headR * 0.45f - headR * 0.10f, headY - headR * 2.0f), Size(headR * 0.20f, headR * 1.1f))
        }
        "elephant" -> for (s in listOf(-1, 1)) { // big ears behind head
            drawCircle(l.body, headR * 0.7f, Offset(cx + s * headR * 1.0f, headY))
            drawCircle(l.inner, headR * 0.45f, Offset(cx + s * headR * 1.0f, headY))
        }
        "dog" -> for (s in listOf(-1, 1)) // floppy ears
            drawOval(c(0x8B5A2BL), Offset(cx + s * headR * 0.95f - headR * 0.25f, headY - headR * 0.5f), Size(headR * 0.5f, headR * 1.1f))
        "hedgehog", "bear", "mouse" -> {
            // Mice get ears 0.55 of the head radius wide, against 0.38 for bears and hedgehogs.
            // Both have an inner circle 60% of that size.
            val er = if (kind == "mouse") headR * 0.55f else headR * 0.38f
            drawCircle(l.body, er, Offset(cx - headR * 0.8f, headY - headR * 0.8f))
            drawCircle(l.body, er, Offset(cx + headR * 0.8f, headY - headR * 0.8f))
            drawCircle(l.inner, er * 0.6f, Offset(cx - headR * 0.8f, headY - headR * 0.8f))
            drawCircle(l.inner, er * 0.6f, Offset(cx + headR * 0.8f, headY - headR * 0.8f))
        }
    }
    // The horn's base and the pink side circle are drawn before the head, so the head circle
    // covers their lower parts.
    if (kind == "unicorn") { // horn
        drawPath(Path().apply { moveTo(cx, headY - headR * 1.7f); lineTo(cx - headR * 0.14f, headY - headR * 0.85f); lineTo(cx + headR * 0.14f, headY - headR * 0.85f); close() }, c(0xF7C948L))
        drawCircle(c(0xF48FB1L), headR * 0.3f, Offset(cx - headR * 0.9f, headY - headR * 0.2f))
    }

    // Child and fairy heads use a skin tone. Their hair is drawn as the upper half of an ellipse
    // over the top of the head.
    drawCircle(if (kind == "child" || kind == "fairy") c(0xF7D2B8L) else l.body, headR, Offset(cx, headY))
    if (kind == "child" || kind == "fairy") // hair
        drawArc(if (kind == "fairy") c(0xF2C94CL) else c(0x5A3A22L), 180f, 180f, true, Offset(cx - headR, headY - headR), Size(headR * 2, headR * 1.3f))
    // head highlight (3D roundness)
    drawCircle(Color.White.copy(alpha = 0.14f), headR * 0.45f, Offset(cx - headR * 0.35f, headY - headR * 0.4f))

    // --- FACE (front view, facing the camera) ---
    val ey = headY - headR * 0.05f
    if (kind == "owl") { // huge round eyes in rings
        drawCircle(l.belly, headR * 0.34f, Offset(cx - headR * 0.40f, ey))
        drawCircle(l.belly, headR * 0.34f, Offset(cx + headR * 0.40f, ey))
        drawCircle(dark, headR * 0.16f, Offset(cx - headR * 0.40f, ey))
        drawCircle(dark, headR * 0.16f, Offset(cx + headR * 0.40f, ey))
    } else {
        // Frogs get larger eyes. The white highlights both sit 0.03 head radii to the right of the
        // eye centres, so the light seems to come from one side.
        val er = headR * if (kind == "frog") 0.20f else 0.12f
        drawCircle(dark, er, Offset(cx - headR * 0.38f, ey))
        drawCircle(dark, er, Offset(cx + headR * 0.38f, ey))
        drawCircle(Color.White, er * 0.35f, Offset(cx - headR * 0.35f, ey - er * 0.3f))
        drawCircle(Color.White, er * 0.35f, Offset(cx + headR * 0.41f, ey - er * 0.3f))
    }
    // Lids are circles in the face colour, slightly larger than the eyes so they fully cover them.
    // A short dark line is then drawn across each eye.
    if (blink) { // shut eyes for a beat now and then
        val lid = if (kind == "child" || kind == "fairy") c(0xF7D2B8L) else l.body
        // Lid radius and eye spacing are chosen per species to match the eye sizes drawn above:
        // owls 0.34 at ±0.40, frogs 0.24, others 0.17 at ±0.38.
        drawCircle(lid, headR * (if (kind == "owl") 0.34f else if (kind == "frog") 0.24f else 0.17f), Offset(cx - headR * (if (kind == "owl") 0.40f else 0.38f), ey))
        drawCircle(lid, headR * (if (kind == "owl") 0.34f else if (kind == "frog") 0.24f else 0.17f), Offset(cx + headR * (if (kind == "owl") 0.40f else 0.38f), ey))
        // closed-eye lines
        for (s in listOf(-1, 1)) {
            val ex = cx + s * headR * (if (kind == "owl") 0.40f else 0.38f)
            val lr = headR * (if (kind == "owl") 0.34f else if (kind == "frog") 0.24f else 0.17f)
            drawLine(dark, Offset(ex - lr * 0.7f, ey), Offset(ex + lr * 0.7f, ey), strokeWidth = headR * 0.035f)
        }
    }

    // Species not listed here, such as child, fairy and unicorn's neighbours outside the list, get
    // no muzzle or beak, only the mouth and cheeks below.
    when (kind) {
        "duck" -> drawOval(c(0xFF9A2EL), Offset(cx - headR * 0.35f, ey + headR * 0.2f), Size(headR * 0.70f, headR * 0.35f))
        "elephant" -> { // trunk
            drawRoundRect(l.body, Offset(cx - headR * 0.16f, ey + headR * 0.2f), Size(headR * 0.32f, headR * 1.1f), CornerRadius(headR * 0.16f))
        }
        "owl" -> { // beak
            drawPath(Path().apply { moveTo(cx, ey + headR * 0.1f); lineTo(cx - headR * 0.12f, ey + headR * 0.4f); lineTo(cx + headR * 0.12f, ey + headR * 0.4f); close() },
                c(0xF5A524L))
        }
        "dragon", "hedgehog", "rabbit", "unicorn", "cat", "dog", "fox", "bear", "frog", "mouse" -> {
            // Frogs keep the nose dot but skip the muzzle oval.
            if (kind != "frog") drawOval(l.belly, Offset(cx - headR * 0.32f, ey + headR * 0.12f), Size(headR * 0.64f, headR * 0.45f))
            drawCircle(dark, headR * 0.09f, Offset(cx, ey + headR * 0.22f)) // nose
        }
    }
    // mouth (little smile) for most
    if (kind != "duck" && kind != "owl" && kind != "elephant")
        // The smile is a thin arc swept from 20° to 160°, the lower curve of a small ellipse just
        // below the nose. It is left off where a bill, beak or trunk covers that spot.
        drawArc(dark, 20f, 140f, false, Offset(cx - headR * 0.22f, ey + headR * 0.25f), Size(headR * 0.44f, headR * 0.30f), style = Stroke(width = headR * 0.05f))

    // rosy cheeks
    drawCircle(c(0xF48FB1L).copy(alpha = 0.45f), headR * 0.12f, Offset(cx - headR * 0.62f, ey + headR * 0.3f))
    drawCircle(c(0xF48FB1L).copy(alpha = 0.45f), headR * 0.12f, Offset(cx + headR * 0.62f, ey + headR * 0.3f))

    // whiskers for cat/mouse
    if (kind == "cat" || kind == "mouse") for (s in listOf(-1, 1)) {
        // Two whiskers on each side fan outward from beside the nose, one tilted up and one down.
        drawLine(dark.copy(alpha = 0.6f), Offset(cx + s * headR * 0.35f, ey + headR * 0.3f), Offset(cx + s * headR * 0.95f, ey + headR * 0.2f), strokeWidth = headR * 0.025f)
        drawLine(dark.copy(alpha = 0.6f), Offset(cx + s * headR * 0.35f, ey + headR * 0.36f), Offset(cx + s * headR * 0.95f, ey + headR * 0.42f), strokeWidth = headR * 0.025f)
    }
}
