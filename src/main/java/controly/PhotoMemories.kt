package controly

import java.io.File
import java.time.LocalDate

/**
 * Finds photos taken on this day in an earlier year, by reading the EXIF date from the head of the file
 * (the first 96 KB only).
 */
object PhotoMemories {

    /** The EXIF capture date ("YYYY:MM:DD HH:MM:SS") as an ISO date, null when there is no usable tag. */
    fun takenOn(file: File): LocalDate? {
        val head = runCatching {
            // An unreadable file gives null. Files under 96 KB are read whole.
            file.inputStream().use { it.readNBytes(96 * 1024) }
        }.getOrNull() ?: return null
        // latin-1 keeps the bytes addressable 1:1 so an ASCII date in binary EXIF data still matches
        val text = String(head, Charsets.ISO_8859_1)
        // The first match in the head wins, and the first 10 characters are "YYYY:MM:DD".
        val datePart = date.find(text)?.value?.take(10) ?: return null
        // The regex allows values like month 19 or day 39, and parsing rejects those, giving null.
        return runCatching { LocalDate.parse(datePart.replace(':', '-')) }.getOrNull()
    }

    /** How many whole years ago this one was "this day"; null when it was not taken on this month-day of an earlier year. */
    fun yearsAgo(file: File, today: LocalDate = LocalDate.now()): Int? {
        val taken = takenOn(file) ?: return null
        // A photo taken on 29 February matches only in leap years.
        if (taken.monthValue != today.monthValue || taken.dayOfMonth != today.dayOfMonth) return null
        // Dates in this year or later give null, so the result is always at least 1.
        if (taken.year >= today.year) return null
        return today.year - taken.year
    }

    // EXIF date-time text, e.g. "2019:07:14 18:22:05"
    private val date = Regex("""(19|20)\d\d:[01]\d:[0-3]\d \d\d:\d\d:\d\d""")

    fun caption(years: Int): String =
        if (years == 1) "📅 This day last year" else "📅 This day $years years ago"
}
