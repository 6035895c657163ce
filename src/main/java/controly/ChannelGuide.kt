/*
 * Opens a popup with a channel's guide. The guide is requested when the popup opens and read from
 * model.library.guide, keeping only programmes whose end, in seconds, is after now. Each row
 * offers record, series-link and reminder buttons, which go to recordProgramme, Schedule and
 * Reminders. The series-link and reminder buttons put their answer in model.notice.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A channel's guide in a popup: each programme not yet over, with record (or cancel), a series
 * link and a reminder. Recording is for adults ([AppModel.canRecord]).
 */
fun showChannelGuide(model: AppModel, channel: IptvChannel) {
    val store = model.store
    model.show {
        LaunchedEffect(channel.id) { model.library.loadGuide(channel.id) }
        // In seconds to match programme start and end, and taken on each recomposition.
        val now = System.currentTimeMillis() / 1000
        val programmes = model.library.guide[channel.id].orEmpty().filter { it.end > now }
        Panel(980.dp) {
            PanelTitle("📅  " + channel.name)
            if (programmes.isEmpty()) Text("There's no guide for this channel.", color = Skin.ink, fontSize = 17.sp)
            programmes.forEach { p ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(clock(p.start) + " – " + clock(p.end), color = Skin.soft, fontSize = 15.sp)
                        Text(p.title, color = Skin.heading, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    if (model.canRecord) {
                        // Checked in order: a running recording, then a booking at that start
                        // time, then whether the programme has begun. Every label calls the same
                        // recordProgramme.
                        val label = when {
                            recordingOf(channel, p) != null -> "■ Stop recording"
                            Schedule.find(store, channel.id, p.start) != null -> "🗓 Booked: cancel"
                            p.start <= now -> "⏺ Record now"
                            else -> "⏺ Record"
                        }
                        ActionButton(label) { recordProgramme(model, channel, p) }
                        ActionButton("🔁 Series link") { model.notice = Schedule.series(store, channel, p, programmes) }
                    }
                    // Reminders are offered only for programmes that have not started.
                    if (p.start > now) {
                        ActionButton(if (Reminders.find(store, channel.id, p.start) != null) "⏰ Reminder set" else "⏰ Remind me") {
                            model.notice = Reminders.toggle(store, channel, p)
                        }
                    }
                }
            }
        }
    }
}
