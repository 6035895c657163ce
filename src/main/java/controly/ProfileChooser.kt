package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Who is watching? One button a profile. A profile with a PIN that asks for it opens after its PIN
 * (or the TV's own); the others open at once, with a welcome. Nobody opens outside their hours or
 * with no screen time left.
 */
@Composable
fun ProfileChooser(model: AppModel) {
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
    ) {
        Text("Who is watching?", color = Skin.heading, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            model.store.profiles.forEach { profile ->
                ActionButton(profile.avatarText + "  " + profile.name) {
                    val enter = {
                        model.signIn(profile)
                        model.greet(profile)
                    }
                    // Outside their hours or out of screen time, as the phone's sign-in refuses them.
                    val refusal = model.store.signInRefusal(profile)
                    if (refusal != null) {
                        model.notice = refusal
                    } else if (profile.pinHash.isNotEmpty() && profile.askPin) {
                        askPin(model, profile.name, { pin -> profilePinMatches(profile.pinHash, pin) || model.store.checkPin(pin) }, enter)
                    } else {
                        enter()
                    }
                }
            }
        }
    }
}
