/*
 * Declares the libvlc 3 C functions as a JNA interface, so a library loaded through JNA can be
 * called by these names. Every libvlc object crosses as an opaque Pointer, and a nullable return
 * is null when the C call gives back a NULL pointer. The calls fall into groups: the instance,
 * media items, the player and its events, and audio and subtitle tracks with the callbacks that
 * hand video frames to Java.
 */
package controly

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/** The libvlc 3 functions Vlc calls, by their C names; the pointers are libvlc's opaque handles. */
@Suppress("FunctionName")
interface LibVlc : Library {
    /**
     * argc must match the number of strings in argv; the result is null when libvlc makes no
     * instance.
     */
    fun libvlc_new(argc: Int, argv: Array<out String>): Pointer?
    fun libvlc_release(instance: Pointer)
    fun libvlc_get_version(): String
    /**
     * Frees memory that libvlc allocated and handed over, such as the string behind
     * libvlc_media_get_meta.
     */
    fun libvlc_free(pointer: Pointer)

    fun libvlc_media_new_location(instance: Pointer, mrl: String): Pointer?
    fun libvlc_media_new_path(instance: Pointer, path: String): Pointer?
    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_release(media: Pointer)
    /** A string the caller frees with libvlc_free, hence a pointer rather than a String. */
    fun libvlc_media_get_meta(media: Pointer, meta: Int): Pointer?

    fun libvlc_media_player_new(instance: Pointer): Pointer?
    fun libvlc_media_player_release(player: Pointer)
    fun libvlc_media_player_set_media(player: Pointer, media: Pointer)
    fun libvlc_media_player_get_media(player: Pointer): Pointer?
    fun libvlc_media_player_play(player: Pointer): Int
    fun libvlc_media_player_pause(player: Pointer)
    fun libvlc_media_player_stop(player: Pointer)
    /** libvlc_time_t is 64-bit milliseconds. */
    fun libvlc_media_player_set_time(player: Pointer, time: Long)
    fun libvlc_media_player_event_manager(player: Pointer): Pointer
    /**
     * JNA only calls a callback object while Java still holds a reference to it, so the caller
     * must keep it reachable for as long as it stays attached.
     */
    fun libvlc_event_attach(manager: Pointer, type: Int, callback: VlcEventCallback, data: Pointer?): Int

    fun libvlc_audio_set_volume(player: Pointer, volume: Int): Int
    fun libvlc_audio_get_track(player: Pointer): Int
    fun libvlc_audio_set_track(player: Pointer, track: Int): Int
    /**
     * Returns the head of a linked list, which is given back through
     * libvlc_track_description_list_release.
     */
    fun libvlc_audio_get_track_description(player: Pointer): Pointer?

    fun libvlc_video_get_size(player: Pointer, number: Int, width: IntByReference, height: IntByReference): Int
    fun libvlc_video_get_spu(player: Pointer): Int
    fun libvlc_video_set_spu(player: Pointer, spu: Int): Int
    fun libvlc_video_get_spu_description(player: Pointer): Pointer?
    fun libvlc_video_set_callbacks(
        player: Pointer, lock: VlcLockCallback, unlock: VlcUnlockCallback, display: VlcDisplayCallback, opaque: Pointer?,
    )
    fun libvlc_video_set_format_callbacks(player: Pointer, setup: VlcFormatCallback, cleanup: VlcCleanupCallback)
    fun libvlc_track_description_list_release(list: Pointer)
}
