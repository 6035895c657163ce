package controly

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope

/**
 * The clocks the window keeps while it is open: a second tick for the sleep timer, the screen
 * saver and bookings, and a minute tick for screen time, bedtime, series links, reminders, the weekly report,
 * the daily backup, the overnight update, the check-in, old recordings and keeping the PC awake.
 */
suspend fun runTimers(model: AppModel) = coroutineScope {
    launch {
        while (true) {
            delay(1_000)
            val now = System.currentTimeMillis()
            if (model.sleep.tick(now)) {
                // The sleep timer ran out: everything stops and the screen goes dark.
                model.watching = null
                model.stopRadio()
            }
            model.volumeChanged()
            val idleMinutes = model.store.prefs.saverMinutes
            if (!model.saver && model.watching == null && idleMinutes > 0 && now - model.lastInput > idleMinutes * 60_000L) {
                model.saver = true
            }
            // Bookings start within their lead time, so before their programme.
            Schedule.poll(model.store).forEach { model.notice = it }
        }
    }
    while (true) {
        delay(60_000)
        model.minute++
        val store = model.store
        // Screen time counts by the minute while someone is signed in and the screen isn't covered.
        val active = store.active
        if (active != null && !model.covered) {
            store.addScreenTime(active.id, 60)
            ActivityLog.addSeconds(store, active.id, 60)
            val left = store.remainingSeconds(active)
            if (left != null && left <= 0 && model.watching != null) {
                model.watching = null
                model.notice = "⏰  That's all the screen time for today."
                askForMoreTime(model, active)
            }
        }
        // Series links book their next showings; the guide is fetched off this clock.
        launch { Schedule.refreshSeries(store) }
        Reminders.poll(store).forEach { model.notice = "⏰  ${it.title} starts on ${it.channelName} in a minute." }
        KeepAwake.set(KeepAwake.needed(store))
        if (OnlineBackup.due(store.backup, System.currentTimeMillis())) model.backUpNow()
        nightUpdate(model, java.time.LocalDateTime.now())
        // Off the clock, so a slow network never holds up the next minute.
        launch(Dispatchers.IO) {
            WeeklyReport.poll(store)
            model.checkIn.maybeSend()
            OldRecordings.clean(store)
        }
    }
}
