/*
 * Shows the signed-in person's star total, a seven-day strip from `LearnStore.week`, the rewards
 * read from `store.rewardsJson`, and today's chores. The total is read once per composition
 * through `getStars`. A reward can be bought only when that total covers its cost, and the
 * purchase reads the total again at confirmation before `setStars` writes it back. Chores are
 * flipped done or undone through `Chores.setDone`.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray

/**
 * How the week is going for whoever is signed in: the stars they have, the stars of each of the
 * last seven days, the rewards the stars buy, and today's chores to tick off.
 */
@Composable
fun StarChart(model: AppModel) {
    val store = model.store
    // With no one active, the composable draws this message and returns at once (`Text` yields
    // `Unit`).
    val who = store.active ?: return Text("Choose who is playing first: each person has their own stars.", color = Skin.soft, fontSize = 18.sp)
    val stars = getStars(store, who.id)
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("${who.avatarText}  ${who.name} has ⭐ $stars", color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            LearnStore.week(store, who.id).forEach { day ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Short day names in the UK locale, such as "Mon".
                    Text(day.date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.UK), color = Skin.soft, fontSize = 16.sp)
                    Text("⭐ ${day.stars}", color = if (day.stars > 0) Skin.ink else Skin.soft, fontSize = 22.sp)
                    // Says "1 game" but "0 games" and "3 games".
                    Text(if (day.games == 1) "1 game" else "${day.games} games", color = Skin.soft, fontSize = 13.sp)
                }
            }
        }
        // A malformed or non-array JSON string yields no rewards, which hides the section. A
        // missing field becomes "" or 0 through `optString` and `optInt`, so a reward with no cost
        // is always affordable.
        val rewards = runCatching {
            val array = JSONArray(store.rewardsJson)
            (0 until array.length()).map { array.getJSONObject(it) }.map { Reward(it.optString("id"), it.optString("name"), it.optInt("cost")) }
        }.getOrDefault(emptyList())
        if (rewards.isNotEmpty()) Text("Rewards", color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        rewards.forEach { reward ->
            val short = reward.cost - stars
            // With a cost of 20 and 14 stars, `short` is 6: the row says "6 more to go" and
            // pressing it does nothing.
            SettingRow("🎁  " + reward.name, "⭐ ${reward.cost}", Modifier.width(560.dp), if (short > 0) "$short more to go" else "Choose to spend your stars") {
                if (short <= 0) model.menu("Spend ${reward.cost} stars on ${reward.name}?", "Spend" to {
                    // The total is read again here rather than taken from `stars`, so the value at
                    // the moment of confirming is the one spent.
                    setStars(store, who.id, getStars(store, who.id) - reward.cost)
                    model.notice = "🎁  ${who.name} chose ${reward.name}!"
                })
            }
        }
        val chores = Chores.ordered(Chores.of(store, who.id))
        if (chores.isNotEmpty()) Text("Today's jobs", color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        chores.forEach { chore ->
            val done = Chores.done(chore)
            SettingRow((if (done) "✅  " else "⬜  ") + chore.text, if (done) "Done" else null, Modifier.width(560.dp)) {
                // Each press flips the chore between done and not done.
                Chores.setDone(store, who.id, chore.id, !done)
            }
        }
    }
}
