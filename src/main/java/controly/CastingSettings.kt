package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Settings › Casting: whether phones and computers in the house may cast video, pictures and
 * music to this PC, the name they see it under, and whether paired phones may mirror their screen.
 */
@Composable
fun CastingSettings(model: AppModel) {
    val store = model.store
    val prefs = store.prefs
    val row = Modifier.fillMaxWidth()

    SettingsHeading("CAST TO THIS PC")
    // The window starts or stops the receiver when the switch changes (CastPlayback).
    SettingRow("Receive casts", onOff(prefs.castReceiver), row, "Phones and computers in the house send video, pictures and music") {
        store.savePrefs(prefs.copy(castReceiver = !prefs.castReceiver))
    }
    Text("They see this PC as: " + model.casting.name, color = Skin.heading, fontSize = 20.sp)
    model.casting.problem?.let { Text(it, color = Skin.accent, fontSize = 17.sp) }

    SettingsHeading("PHONE MIRRORING")
    MirroringSwitch(model, row)
}

/** Whether paired phones may show their screen on the TV; switching it off ends a mirrored screen. */
@Composable
internal fun MirroringSwitch(model: AppModel, modifier: Modifier) {
    val prefs = model.store.prefs
    SettingRow("Mirror a phone's screen", onOff(prefs.mirrorReceiver), modifier, "Paired phones show their screen on the TV") {
        model.store.savePrefs(prefs.copy(mirrorReceiver = !prefs.mirrorReceiver))
        if (prefs.mirrorReceiver) model.mirroring.stop("Screen mirroring was switched off on the PC.")
    }
}
