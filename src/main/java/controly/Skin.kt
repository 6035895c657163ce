package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object Skin {
    var chosen: String by mutableStateOf("midnight")
    /**
     * Compose state, so anything reading the colours below recomposes when either skin id changes.
     */
    var profileSkin: String by mutableStateOf("")

    /**
     * The signed-in profile's skin wins; otherwise the locally chosen skin,
     * and failing both the first known skin.
     */
    val def: SkinDef
        get() = skins.find { it.id == profileSkin }
            ?: skins.find { it.id == chosen }
            ?: skins.first()

    /**
     * Each colour re-resolves def on every read, so it follows skin changes.
     */
    val panel: Color get() = def.panel

    val ink: Color get() = def.ink

    val heading: Color get() = def.heading

    val accent: Color get() = def.accent

    val soft: Color get() = def.soft

    val brighter: Color get() = def.brighter
}
