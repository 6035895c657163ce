/*
 * Draws one channel row. The logo comes from the Images cache or is loaded in an effect. The
 * now-and-next line comes from the library guide, which the row asks to load. The star comes from
 * the store's favourites. One Favourite built from the channel serves both to check and to toggle,
 * and star runs from a long press and from optionsOnHighlight. Choosing the row calls
 * model.watchChannel with list, so the player can step through it.
 */
package controly

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One channel of a list: its logo, number and name, what is on now and next, and a star when it is
 * a favourite. Choosing it plays it with [list] to step through; a long press or the Menu key
 * stars or unstars it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelRow(model: AppModel, list: List<IptvChannel>, channel: IptvChannel, modifier: Modifier = Modifier) {
    val store = model.store
    val favourite = Favourite(IptvKind.Live, channel.id, channel.name, channel.logo)
    // The state is read before the toggle, so the notice says whether the channel was added or
    // removed.
    val star = {
        val adding = !store.isFavourite(favourite.key)
        store.toggle(favourite)
        model.notice = if (adding) "⭐ ${channel.name} is a favourite." else "${channel.name} is no longer a favourite."
    }
    // Each row composed asks for its own channel's guide, keyed on the id.
    LaunchedEffect(channel.id) { model.library.loadGuide(channel.id) }
    // A channel without a logo keeps null and its effect skips loading, so the TV emoji shows. The
    // state is keyed on channel.logo, so a changed logo starts over.
    var logo by remember(channel.logo) { mutableStateOf(if (channel.logo.isEmpty()) null else Images.cached(channel.logo)) }
    LaunchedEffect(channel.logo) { if (channel.logo.isNotEmpty() && logo == null) logo = Images.load(channel.logo) }
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    val (now, next) = model.library.nowAndNext(channel.id)
    Row(
        modifier.fillMaxWidth().clip(shape)
            .background(if (focused) Skin.brighter else Skin.panel)
            .border(3.dp, if (focused) Skin.accent else Color.Transparent, shape)
            .optionsOnHighlight(star)
            .onFocusChanged { focused = it.isFocused }
            .combinedClickable(onLongClick = star) { model.watchChannel(list, channel) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(56.dp).background(Skin.soft.copy(alpha = 0.2f), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
            // Copied into a local because logo is a delegated var, which Kotlin can't smart-cast
            // after a null check.
            val shown = logo
            if (shown != null) Image(shown, channel.name, Modifier.size(56.dp))
            else Text("📺", fontSize = 26.sp)
        }
        // A number of 0 or less shows nothing, but the column keeps its 36 dp width so names line
        // up across rows.
        Text(if (channel.number > 0) channel.number.toString() else "", color = Skin.soft, fontSize = 16.sp, modifier = Modifier.width(36.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = Skin.heading, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(programmeLine(now, next), color = Skin.soft, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (store.isFavourite(favourite.key)) Text("⭐", fontSize = 18.sp)
    }
}
