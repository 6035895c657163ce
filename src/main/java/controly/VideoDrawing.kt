package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/**
 * How a video frame is drawn, and by whom.
 */
object VideoDrawing {
    /**
     * A small GPU program that turns a video frame's three planes (brightness
     * at full size, blueness and redness at half size) into an ordinary
     * full-colour picture, right where it is drawn. Null when it can't be
     * compiled.
     */
    private val effect: RuntimeEffect? by lazy {
        // Compiling can throw; catching it leaves the converter null, so planar turns false and
        // frames are drawn another way.
        runCatching {
            // Brightness minus 16/255 times 1.1644 stretches 16..235 to 0..1. The colour planes
            // are half size, so a point at (100, 40) reads them at (50, 20).
            RuntimeEffect.makeForShader(
                """
                uniform shader brightness;
                uniform shader blueness;
                uniform shader redness;
                uniform float4 weights;

                half4 main(float2 at) {
                    float y = (brightness.eval(at).r - 16.0 / 255.0) * 1.1644;
                    float u = blueness.eval(at * 0.5).r - 128.0 / 255.0;
                    float v = redness.eval(at * 0.5).r - 128.0 / 255.0;
                    float3 colour = float3(y + weights.x * v, y - weights.y * u - weights.z * v, y + weights.w * u);
                    return half4(half3(clamp(colour, 0.0, 1.0)), 1.0);
                }
                """.trimIndent(),
            )
        }.getOrNull()
    }

    /**
     * What last drew the frames. Written by whichever draws them.
     */
    var drawnBy by mutableStateOf("")

    /**
     * Whether a video frame may be drawn by converting its planes to colour
     * ourselves on the graphics chip, with the converter above.
     */
    @Volatile
    var canUsePlanes = true

    /**
     * Whether a frame can be drawn as raw planes at all: it is allowed, and the
     * converter compiled.
     */
    val planar: Boolean get() = canUsePlanes && effect != null

    /** A builder for the converter, or null when it couldn't be compiled. */
    internal fun builder(): RuntimeShaderBuilder? = effect?.let { RuntimeShaderBuilder(it) }

    /**
     * Tell the window's drawing layer to draw in software when the graphics
     * chip is not to be used.
     */
    fun chooseWindowDrawing(graphicsChip: Boolean) {
        // With the graphics chip allowed, nothing is set and the drawing layer picks its own way.
        if (!graphicsChip) System.setProperty("skiko.renderApi", "SOFTWARE")
    }

    /**
     * What a drawing means, in words: the processor for software drawing,
     * otherwise the graphics chip and the drawing's name.
     */
    fun describe(renderApi: String): String =
        if (renderApi.startsWith("SOFTWARE")) {
            "the processor"
        } else {
            "the graphics chip (${renderApi.lowercase().replaceFirstChar { it.uppercase() }})"
        }
}
