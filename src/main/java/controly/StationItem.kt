/*
 * Draws one grid cell for the station at an index, works out its starred and selected state, and
 * wires star toggling and playback to the shared model and the optional player.
 */
package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Obsah položky mřížky se stanicí. */
internal class StationItem(
  private val items: List<RadioStation>,
  private val model: AppModel,
  private val player: Player?,
) {

  /** Dlaždice stanice s hvězdičkou (Oblíbené) a přehráním. */
  @Composable
  operator fun LazyGridItemScope.invoke(index: Int) {
    val station = items[index]
    // A station counts as a favourite when its URL matches one in the store.
    val starred = model.store.radioFavourites.any { it.url == station.url }
    // Stays false when no player is given.
    val selected = player?.station?.url == station.url
    StationTile(
      station = station,
      selected = selected,
      starred = starred,
      onToggleStar = { model.store.toggleRadio(station); model.notice = if (starred) "Removed: " + station.name else "Starred: " + station.name },
      onPlay = { player?.playRadio(station, model.allowedVolume) },
    )
  }
}
