package controly

import java.io.File
import java.util.Locale

/** The endings of sound files the player takes. */
private val audioEndings = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma")

/** What the Files page makes of a file: a folder to open, something to play or show, or other. */
fun kindOf(file: File): FileKind {
    val ending = file.extension.lowercase(Locale.ROOT)
    return when {
        file.isDirectory -> FileKind.Folder
        ending in videoEndings -> FileKind.Video
        ending in audioEndings -> FileKind.Audio
        Pictures.isPicture(file) -> FileKind.Picture
        else -> FileKind.Other
    }
}
