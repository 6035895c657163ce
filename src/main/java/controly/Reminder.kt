/*
 * Immutable reminder record; as a data class, reminders with identical fields compare equal.
 */
package controly

data class Reminder(val id: String, val channelId: String, val channelName: String, val title: String, val start: Long)
