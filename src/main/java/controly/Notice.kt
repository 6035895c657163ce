package controly

/** One stored notification: its text, whether it is good news, and when it
 *  was added. */
class Notice(val text: String, val good: Boolean, val at: Long)
