package controly

import com.sun.jna.Callback
import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.util.concurrent.Executors

/** Finds and loads libvlc and wraps its players. */
object Vlc {

    /** Candidate VLC folders: the controly.vlc property, bundled components, the registry and Program Files. */
    private fun installed(): List<String> {
        val fromWindows = runCatching {
            Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\VideoLAN\\VLC", "InstallDir"
            )
        }.getOrNull()
        val usual = System.getenv("ProgramFiles")?.let { "$it\\VideoLAN\\VLC" }
        // Order matters: folder() takes the first match, so the controly.vlc property wins over
        // the others.
        return listOfNotNull(System.getProperty("controly.vlc")) +
            Components.vlcFolders() + listOfNotNull(fromWindows, usual)
    }

    /** The two library files by this system's names: the DLLs on Windows, Debian's libvlc5 and libvlccore9 elsewhere. */
    private val names = if (Platform.isWindows()) "libvlc.dll" to "libvlccore.dll" else "libvlc.so.5" to "libvlccore.so.9"

    /** The first candidate folder that holds both VLC libraries, or null. */
    fun folder(candidates: List<String> = installed()): File? =
        candidates.map { File(it) }.firstOrNull {
            File(it, names.first).isFile && File(it, names.second).isFile
        }

    private val library: LibVlc? by lazy {
        // Any failure while loading gives null, and being lazy, the result is fixed for the life
        // of the process.
        runCatching {
            folder()?.let { at ->
                // libvlccore is loaded first so libvlc can resolve it.
                NativeLibrary.getInstance(File(at, names.second).absolutePath)
                val loaded = Native.load(
                    File(at, names.first).absolutePath, LibVlc::class.java,
                    mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")
                )
                // Only VLC 3 is accepted.
                loaded.takeIf { it.libvlc_get_version().startsWith("3.") }
            }
        }.getOrNull()
    }

    /** True when a usable libvlc was loaded. */
    val found: Boolean
        get() = library != null

    /** Walks VLC's track description list: id, name, next; at most 200 entries. */
    fun readTracks(first: Pointer): List<Pair<Int, String>> {
        // Node layout is id at 0, name one pointer width in, next two widths in; with 8-byte
        // pointers that is offsets 0, 8 and 16.
        val width = Native.POINTER_SIZE.toLong()
        val found = ArrayList<Pair<Int, String>>()
        var node: Pointer? = first
        // The 200 cap bounds the walk even if the list never reaches a null next pointer.
        while (node != null && found.size < 200) {
            // A node without a name is still listed, with an empty string.
            found += node.getInt(0) to (node.getPointer(width)?.getString(0, "UTF-8") ?: "")
            node = node.getPointer(2 * width)
        }
        return found
    }

    /** One open player and everything it holds. */
    class Handle(
        private val lib: LibVlc,
        private val instance: Pointer,
        private val player: Pointer,
    ) {
        /** Callbacks handed to VLC, kept reachable so they are not garbage collected. */
        private val held = ArrayList<Callback>()

        private fun <T : Callback> hold(callback: T): T {
            // VLC calls these from its own threads; attach them as daemons.
            Native.setCallbackThreadInitializer(callback, CallbackThreadInitializer(true, false, "vlc-callback"))
            held += callback
            return callback
        }

        /** Buffers for the current video format, and their aligned start pointers. */
        private var memory: List<Memory> = emptyList()
        @Volatile private var drawing: List<Pointer> = emptyList()

        /** Single thread for work queued with later(). */
        private val after = Executors.newSingleThreadExecutor { job ->
            // Daemon, so it never keeps the process alive.
            Thread(job, "controly-vlc").apply { isDaemon = true }
        }
        @Volatile private var released = false
        private val guard = Any()

        /**
         * Every player call and release share this lock, so no call reaches a released player;
         * afterwards each returns its fallback value.
         */
        private inline fun <T> alive(otherwise: T, job: () -> T): T = synchronized(guard) {
            if (released) otherwise else job()
        }

        /** Report what the player does, with the one detail each event carries. */
        fun listen(tell: (VlcEvent, Long) -> Unit) {
            val manager = lib.libvlc_media_player_event_manager(player)
            val listener = VlcEventCallback { event, _ ->
                val kind = VlcEvent.of(event.getInt(0))
                // Event types not in VlcEvent are ignored.
                if (kind != null) {
                    val detail = when (kind) {
                        // Time and Length carry a long at the details offset; Buffering carries a
                        // float percentage, truncated here.
                        VlcEvent.Time, VlcEvent.Length -> event.getLong(VlcEvent.DETAILS)
                        VlcEvent.Buffering -> event.getFloat(VlcEvent.DETAILS).toLong()
                        else -> 0L
                    }
                    tell(kind, detail)
                }
            }
            hold(listener)
            // One listener is attached for every event type.
            for (first in VlcEvent.entries) {
                lib.libvlc_event_attach(manager, first.type, listener, null)
            }
        }

        /** Paint into the supplied Screen rather than into a window of our own. */
        fun draw(screen: Screen) {
            val setup = hold(VlcFormatCallback { _, chroma, width, height, pitches, lines ->
                fun blocks(value: Int) = (value + 31) / 32 * 32

                val wide = width.getInt(0)
                val high = height.getInt(0)
                // Returning 0 refuses the format, so no buffers are made for sizes outside
                // 1..8192.
                if (wide !in 1..8192 || high !in 1..8192) return@VlcFormatCallback 0

                val planar = screen.planar
                // Every plane is padded to a multiple of 32 bytes across and 32 rows down.
                val planes = if (planar) {
                    val brightness = VideoPlane(blocks(wide), blocks(high))
                    // Each colour plane is half the padded brightness plane in both directions:
                    // 1920x1088 gives 960x544.
                    val colour = VideoPlane(brightness.rowBytes / 2, brightness.rows / 2)
                    listOf(brightness, colour, colour)
                } else {
                    // Packed RV32 uses 4 bytes per pixel, so 1920 wide needs 7680 bytes per row.
                    listOf(VideoPlane(blocks(wide * 4), blocks(high)))
                }
                // Both names are exactly four ASCII bytes, matching the four-byte chroma field.
                val name = (if (planar) "I420" else "RV32").toByteArray(Charsets.US_ASCII)
                chroma.write(0L, name, 0, name.size)
                planes.forEachIndexed { i, one ->
                    pitches.setInt(i * 4L, one.rowBytes)
                    lines.setInt(i * 4L, one.rows)
                }
                // 32 spare bytes so each buffer can start on a 32-byte boundary.
                val rooms = planes.map { Memory(it.bytes + 32L) }
                // The Memory objects are kept so the buffers behind the aligned pointers stay
                // allocated while VLC draws into them.
                memory = rooms
                // Volatile, because this is written on the format thread and read in the lock and
                // unlock callbacks.
                drawing = rooms.map { it.align(32) }
                screen.size(wide, high, planes, planar)
                1
            })
            val cleanup = hold(VlcCleanupCallback { })
            val lock = hold(VlcLockCallback { _, planes ->
                drawing.forEachIndexed { i, room -> planes.setPointer(i * Native.POINTER_SIZE.toLong(), room) }
                null
            })
            val unlock = hold(VlcUnlockCallback { _, _, _ ->
                // Nothing to show until the format callback has made room.
                drawing.takeIf { it.isNotEmpty() }?.let(screen::picture)
            })
            val display = hold(VlcDisplayCallback { _, _ -> })
            lib.libvlc_video_set_callbacks(player, lock, unlock, display, null)
            lib.libvlc_video_set_format_callbacks(player, setup, cleanup)
        }

        /** Open the target with the given options and start playing it. */
        fun play(target: String, options: List<String>): Unit = alive(Unit) {
            // Addresses go through the location call, everything else is a file path.
            val media = if (isAddress(target)) lib.libvlc_media_new_location(instance, target)
            else lib.libvlc_media_new_path(instance, target)

            if (media != null) {
                options.forEach { lib.libvlc_media_add_option(media, it) }
                lib.libvlc_media_player_set_media(player, media)
                // The player holds its own reference to the media, so ours is dropped once it is
                // set.
                lib.libvlc_media_release(media)
                lib.libvlc_media_player_play(player)
            }
        }

        fun pause(): Unit = alive(Unit) { lib.libvlc_media_player_pause(player) }

        /** Run the job on the background thread, unless the player has been released. */
        fun later(job: () -> Unit) {
            if (released) return
            // Checked again on the background thread, so jobs queued before release are skipped
            // once it happens.
            after.execute { if (!released) job() }
        }

        fun stop(): Unit = alive(Unit) { lib.libvlc_media_player_stop(player) }

        fun seek(milliseconds: Long): Unit = alive(Unit) { lib.libvlc_media_player_set_time(player, milliseconds) }

        fun volume(percent: Int): Unit = alive(Unit) { lib.libvlc_audio_set_volume(player, percent) }

        fun videoSize(): Pair<Int, Int>? = alive(null) {
            val width = IntByReference()
            val height = IntByReference()
            // libvlc reports success with 0.
            if (lib.libvlc_video_get_size(player, 0, width, height) == 0) width.value to height.value else null
        }

        fun track(subtitles: Boolean): Int = alive(-1) {
            if (subtitles) lib.libvlc_video_get_spu(player) else lib.libvlc_audio_get_track(player)
        }

        fun chooseTrack(subtitles: Boolean, id: Int): Unit = alive(Unit) {
            if (subtitles) lib.libvlc_video_set_spu(player, id) else lib.libvlc_audio_set_track(player, id)
        }

        /** The audio or subtitle tracks VLC reports, as id and name. */
        fun tracks(subtitles: Boolean): List<Pair<Int, String>> = alive(emptyList()) {
            val first = if (subtitles) lib.libvlc_video_get_spu_description(player)
            else lib.libvlc_audio_get_track_description(player)
            if (first == null) return@alive emptyList()
            try {
                Vlc.readTracks(first)
            } finally {
                // The list is released even if reading it throws.
                lib.libvlc_track_description_list_release(first)
            }
        }

        /** The media's now-playing metadata, or an empty string. */
        fun nowPlaying(): String = alive("") {
            // This returns a reference that must be released, hence the finally below.
            val media = lib.libvlc_media_player_get_media(player)
            if (media == null) return@alive ""
            try {
                lib.libvlc_media_get_meta(media, NOW_PLAYING)?.let { text ->
                    text.getString(0, "UTF-8").also { lib.libvlc_free(text) }
                } ?: ""
            } finally {
                lib.libvlc_media_release(media)
            }
        }

        fun release(): Unit = alive(Unit) {
            // The flag is set first so queued jobs stop, then playback is stopped before the
            // player is freed.
            released = true
            after.shutdown()
            lib.libvlc_media_player_stop(player)
            lib.libvlc_media_player_release(player)
            memory = emptyList()
            drawing = emptyList()
        }
    }

    /** A libvlc instance that hands out players. */
    class Engine private constructor(val lib: LibVlc, private val instance: Pointer) {

        fun player(): Handle = Handle(lib, instance, requireNotNull(lib.libvlc_media_player_new(instance)))

        fun release() {
            lib.libvlc_release(instance)
        }

        companion object {
            /** A new engine, or null when no usable VLC is installed or it fails to start. */
            fun create(vararg arguments: String): Engine? {
                val lib = library ?: return null
                // libvlc_new returns null when the instance cannot start, which becomes a null
                // engine.
                val instance = lib.libvlc_new(arguments.size, arguments.copyOf()) ?: return null
                return Engine(lib, instance)
            }
        }
    }

    /** Where decoded frames are shown. */
    interface Screen {
        val planar: Boolean

        fun size(width: Int, height: Int, planes: List<VideoPlane>, planar: Boolean)

        fun picture(from: List<Pointer>)
    }

    private const val NOW_PLAYING = 12 // libvlc_meta_NowPlaying
}
