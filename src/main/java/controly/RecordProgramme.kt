package controly

/**
 * The record button of the player and the guide: [programme] on [channel] is recorded now or
 * booked (Schedule.toggle); cancelling its booking or stopping its recording asks for the main
 * PIN. With no guide for the channel, it records the channel for prefs.recordMinutes.
 */
fun recordProgramme(model: AppModel, channel: IptvChannel, programme: IptvProgramme?) {
    val store = model.store
    val running = recordingOf(channel, programme)
    if (programme == null) {
        if (running != null) return withMainPin(model, "Stop recording") { running.stop() }
        val prefs = store.prefs
        val job = Recorder.start(
            channel.name, model.client.streamUrl(channel, "ts"), "Channel:" + channel.id, true,
            prefs.recordFolder, prefs.recordMinutes,
        )
        OldRecordings.remember(store, listOf(job.file))
        model.notice = "⏺ Recording ${channel.name} now, to ${job.file.parent}"
        return
    }
    val toggle = { model.notice = Schedule.toggle(store, channel, programme) }
    if (running != null || Schedule.find(store, channel.id, programme.start) != null) {
        withMainPin(model, "Cancel the recording", toggle)
    } else {
        toggle()
    }
}

/** The recording running for [programme] on [channel], or for the whole channel when there's no guide. */
fun recordingOf(channel: IptvChannel, programme: IptvProgramme?): Recorder.Job? =
    Recorder.runningFor(if (programme == null) "Channel:" + channel.id else "Programme:${channel.id}:${programme.start}")
