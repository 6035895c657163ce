package controly

import java.time.LocalDateTime

/**
 * The overnight update, while [Prefs.nightUpdate] is on: between 3 and 5 at night it looks for an
 * update at most once every 12 hours, and installs what it found (installUpdate itself waits for
 * recordings and refuses a copy that isn't the installed app). Called by the minute tick.
 */
internal fun nightUpdate(model: AppModel, now: LocalDateTime, millis: Long = System.currentTimeMillis()) {
    if (!model.store.prefs.nightUpdate || now.hour !in 3..4 || model.update.busy || model.watching != null) return
    when {
        model.update.available != null -> model.installUpdate()
        millis - model.update.checkedAt >= 12 * 60 * 60 * 1000L -> model.checkForUpdate(true)
    }
}
