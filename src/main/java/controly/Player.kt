/*
 * Plays video streams and cameras through a shared media engine and shows the frames on a Compose
 * canvas; a second handle, made on first use, plays radio audio. The engine's screen callbacks
 * come from outside the Swing event thread. size() allocates one byte buffer per plane, and
 * picture() copies each frame into those buffers under a lock and then bumps a frame counter on
 * the event thread. Picture() reads that counter so it redraws, uploads fresh pixels to a plane
 * renderer or a BGRA bitmap, and fits the image into the canvas. Engine events are posted to the
 * event thread, where they update observable state.
 */
package controly

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.sun.jna.Pointer
import javax.swing.SwingUtilities
import kotlin.math.min
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect

/**
 * The constructor is private, so instances come only from create() or preview(). ownsEngine
 * decides whether release() also frees the engine.
 */
class Player private constructor(
    private val engine: Vlc.Engine,
    private val ownsEngine: Boolean = true,
) {
    private val player = engine.player()
    /**
     * Guards pixels, planes, planar, width, height, video and fresh, which the decoder callbacks
     * write and Picture reads.
     */
    private val lock = Any()
    private var pixels = listOf<ByteArray>()
    private var planes = listOf<VideoPlane>()
    private var planar = false
    private var width = 0
    private var height = 0
    /**
     * The video size reported by the player, passed to pictureShape. It is reset to null on every
     * size change or clear and fetched again after the next picture.
     */
    private var video: Pair<Int, Int>? = null
    /**
     * Set when the buffers hold a frame not yet uploaded. Picture clears it, so each frame is
     * uploaded once.
     */
    private var fresh = false
    private val bitmap = Bitmap()
    private val planePicture by lazy { PlanePicture() }
    var useGraphicsChip: () -> Boolean = { true }
    /**
     * Compose state whose only job is to change; each increment makes Picture redraw.
     */
    private var frame by mutableStateOf(0L)

    var playing by mutableStateOf(false); private set
    var buffering by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set
    var position by mutableStateOf(0L); private set
    var length by mutableStateOf(0L); private set
    var onFinished: () -> Unit = {}

    /**
     * Read on each play call, so changing useGraphicsChip takes effect from the next stream only.
     */
    private fun decoding() =
        if (useGraphicsChip()) ":avcodec-hw=any" else ":avcodec-hw=none"

    init {
        player.draw(object : Vlc.Screen {
            override val planar get() = VideoDrawing.planar
            override fun size(
                width: Int, height: Int, planes: List<VideoPlane>, planar: Boolean,
            ) {
                synchronized(lock) {
                    this@Player.width = width
                    this@Player.height = height
                    this@Player.planes = planes
                    this@Player.planar = planar
                    video = null
                    // Stale buffers are replaced by new ones sized to each plane, and fresh is
                    // cleared so nothing is drawn until a frame of the new size arrives.
                    pixels = planes.map { ByteArray(it.bytes) }
                    fresh = false
                }
            }

            override fun picture(from: List<Pointer>) {
                synchronized(lock) {
                    // Skips a picture whose plane count doesn't match the buffers from the last
                    // size() call.
                    if (from.size != pixels.size) return
                    from.forEachIndexed { index, source ->
                        source.read(0, pixels[index], 0, pixels[index].size)
                    }
                    fresh = true
                }
                // frame is Compose state, so it changes on the event thread. If videoSize()
                // throws, video stays null and the query is retried on the next picture.
                SwingUtilities.invokeLater {
                    if (video == null) {
                        runCatching { player.videoSize() }.getOrNull()
                            ?.let { synchronized(lock) { video = it } }
                    }
                    frame++
                }
            }
        })

        player.listen { event, value ->
            SwingUtilities.invokeLater {
                when (event) {
                    VlcEvent.Playing -> { playing = true; failed = false }
                    VlcEvent.Paused -> playing = false
                    VlcEvent.Stopped -> { playing = false; buffering = false }
                    // value is a percentage: 40 sets buffering, 100 clears it.
                    VlcEvent.Buffering -> buffering = value < 100
                    VlcEvent.Time -> position = value
                    VlcEvent.Length -> length = value
                    VlcEvent.Failed -> { failed = true; playing = false; buffering = false }
                    VlcEvent.Finished -> { playing = false; onFinished() }
                }
            }
        }
    }

    fun play(
        url: String,
        from: Long = 0,
        silent: Boolean = false,
        free: Boolean = false,
        freeAgent: String = "",
        referrer: String = "",
        languages: List<String> = emptyList(),
        bufferMs: Int = 1500,
    ) {
        // Silent playback leaves the radio running.
        if (!silent) stopRadio()
        failed = false
        buffering = true
        position = from
        length = 0
        clearPicture()
        val options = mutableListOf(":network-caching=$bufferMs", decoding())
        // Without free, a fixed TV user agent is always sent; with free, a custom agent is sent
        // only when one is given.
        if (!free) options += ":http-user-agent=Mozilla/5.0 (Linux; Android 9) TVLauncher/0.1"
        else if (freeAgent.isNotEmpty()) options += ":http-user-agent=$freeAgent"
        if (referrer.isNotEmpty()) options += ":http-referrer=$referrer"
        // from is in milliseconds but start-time is in seconds: 90500 gives 90.
        if (from > 0) options += ":start-time=${from / 1000}"
        if (silent) options += ":no-audio"
        // Each language entry is passed through verbatim as an engine option.
        options += languages
        player.play(url, options)
    }

    fun playCamera(address: String, silent: Boolean) {
        if (!silent) stopRadio()
        failed = false
        buffering = true
        position = 0
        length = 0
        clearPicture()
        // Forces RTSP over TCP and uses a shorter 500 ms cache than ordinary streams.
        val options = mutableListOf(":rtsp-tcp", ":network-caching=500", decoding())
        if (silent) options += ":no-audio"
        player.play(address, options)
    }

    /**
     * A failure becomes an empty list here, -1 in currentTrack and is ignored in chooseTrack.
     */
    fun tracks(subtitles: Boolean) = runCatching { player.tracks(subtitles) }.getOrDefault(listOf())

    fun currentTrack(subtitles: Boolean) = runCatching { player.track(subtitles) }.getOrDefault(-1)

    fun chooseTrack(subtitles: Boolean, id: Int) {
        runCatching { player.chooseTrack(subtitles, id) }
    }

    fun togglePause() = player.pause()

    fun seekTo(time: Long) {
        // Seeks are ignored until the engine has reported a length.
        if (length <= 0) return
        // Keeps the target at least one second before the end. With length 60000, 70000 becomes
        // 59000 and -5 becomes 0; with length 500, the upper bound is 0.
        val target = time.coerceIn(0, maxOf(0, length - 1_000))
        // position is set at once, so repeated skips add up before the next Time event arrives.
        position = target
        player.seek(target)
    }

    fun skip(by: Long) = seekTo(position + by)

    /** The video volume, 0..150; assigning it (or setVolume) sets the player's at once. */
    var volume = 100
        /**
         * The JVM name keeps this setter from clashing with setVolume(Int).
         */
        @JvmName("assignVolume") set(percent) {
            field = percent.coerceIn(0, 150)
            player.volume(field)
        }

    fun setVolume(percent: Int) {
        volume = percent
    }

    fun stop() {
        player.stop()
        playing = false
        buffering = false
        clearPicture()
    }

    /**
     * Zero size makes Picture draw nothing. planePicture is cleared only when already on the event
     * thread, and frame++ forces a redraw.
     */
    private fun clearPicture() {
        synchronized(lock) {
            width = 0
            height = 0
            video = null
            fresh = false
        }
        if (SwingUtilities.isEventDispatchThread()) planePicture.clear()
        frame++
    }

    private var radioPlayer: Vlc.Handle? = null
    /** The radio's volume, 0..150, reapplied whenever its stream starts; assigning it sets it at once. */
    var radioVolume = 80
        @JvmName("assignRadioVolume") set(percent) {
            field = percent.coerceIn(0, 150)
            radioPlayer?.volume(field)
        }

    var station by mutableStateOf<RadioStation?>(null); private set
    var radioStatus by mutableStateOf(""); private set
    var track by mutableStateOf(""); private set

    /**
     * The radio handle is created once and reused. Its listener reapplies radioVolume through
     * later() whenever a stream starts playing and posts status text to the event thread.
     */
    private fun radio(): Vlc.Handle = radioPlayer ?: engine.player().also {
        it.listen { event, _ ->
            when (event) {
                VlcEvent.Playing -> {
                    it.later { it.volume(radioVolume) }
                    SwingUtilities.invokeLater { radioStatus = "" }
                }
                VlcEvent.Failed -> SwingUtilities.invokeLater { radioStatus = "This station isn't answering." }
                VlcEvent.Finished -> SwingUtilities.invokeLater { radioStatus = "The station stopped." }
                else -> {}
            }
        }
        radioPlayer = it
    }

    fun playRadio(next: RadioStation, volume: Int) {
        station = next
        radioStatus = "Connecting..."
        track = ""
        // Applies at once if the handle already exists; otherwise the Playing event applies it.
        radioVolume = volume
        radio().play(next.url, listOf(":network-caching=2000"))
    }

    fun setRadioVolume(percent: Int) {
        radioVolume = percent
    }

    fun stopRadio() {
        radioPlayer?.stop()
        station = null
        radioStatus = ""
        track = ""
    }

    fun refreshTrack() {
        if (station == null) return
        // The track is empty when there is no handle or the query throws.
        track = runCatching { radioPlayer?.nowPlaying() }.getOrNull().orEmpty()
    }

    private var gone = false

    /**
     * gone makes repeated calls do nothing. The Skia objects are closed on the event thread, where
     * Picture uses them.
     */
    fun release() {
        if (gone) return
        gone = true
        radioPlayer?.release()
        player.release()
        SwingUtilities.invokeLater {
            planePicture.close()
            bitmap.close()
        }
        // A preview shares its parent's engine, so it never frees it.
        if (ownsEngine) engine.release()
    }

    @Composable
    fun Picture(modifier: Modifier) = Canvas(modifier) {
        // Reading the frame counter makes the canvas redraw for every new picture.
        frame
        // Uploading under the lock keeps size() from replacing the buffers mid-copy.
        val drawn = synchronized(lock) {
            if (width == 0 || height == 0) return@Canvas
            val byPlanes = planar
            if (fresh) {
                if (byPlanes) {
                    planePicture.take(pixels, planes, width, height)
                } else {
                    bitmap.installPixels(
                        ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                        pixels[0], planes[0].rowBytes,
                    )
                }
                fresh = false
            }
            // A bitmap of another size means new dimensions arrived without an upload yet, so the
            // old bitmap isn't drawn.
            if (!byPlanes && (bitmap.width != width || bitmap.height != height)) return@Canvas
            byPlanes to pictureShape(width, height, video)
        }
        val (byPlanes, shape) = drawn
        val (vw, vh) = shape
        // Scales to fit and centres. A 1920x1080 canvas with a 640x480 shape gives scale 2.25, a
        // 1440x1080 image and a left offset of 240.
        val scale = min(size.width / vw, size.height / vh)
        val wide = vw * scale
        val high = vh * scale
        val into = Rect.makeXYWH(
            (size.width - wide) / 2, (size.height - high) / 2, wide, high,
        )
        drawIntoCanvas {
            val picture = it.nativeCanvas
            if (byPlanes) {
                // The source size is clamped to the buffer's dimensions.
                planePicture.draw(picture, min(vw, width), min(vh, height), into)
            } else {
                drawColourPicture(picture, bitmap, Rect.makeWH(width.toFloat(), height.toFloat()), into)
            }
        }
    }

    fun preview(): Player {
        // Gets its own player handle on the same engine and copies the parent's hardware-decoding
        // choice.
        val shared = Player(engine, ownsEngine = false)
        shared.useGraphicsChip = useGraphicsChip
        return shared
    }

    companion object {
        fun create(): Player? = runCatching {
            // Returns null if the engine can't be created or if anything throws.
            val engine = Vlc.Engine.create(*arrayOf("--quiet", "--no-video-title-show")) ?: return null
            Player(engine)
        }.getOrNull()
    }
}
