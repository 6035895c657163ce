/*
 * Chooses the page composable for a section. Some pages also receive the web remote or the player.
 * Every other section falls to the else branch, which shows only its title as a heading.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The page of the open section. A section whose page isn't built yet shows its title alone. */
@Composable
fun SectionPage(section: Section, model: AppModel, web: WebRemote, player: Player?) {
    // A section with no branch here lands in the title-only else.
    when (section) {
        Section.Settings -> SettingsScreen(model, web)
        Section.LiveTv -> LiveTvPage(model)
        Section.Cameras -> CamerasPage(model, web, player)
        Section.Learn -> LearnScreen(model)
        Section.Stories -> StoriesScreen(model)
        Section.Ask -> AskScreen(model)
        Section.Home -> HomeScreen(model)
        Section.Radio -> RadioScreen(model, player)
        Section.Games -> GamesScreen(model)
        Section.Apps -> AppsScreen(model)
        Section.Web -> WebScreen(model)
        Section.Files -> FilesScreen(model)
        else -> Column {
            Text(section.title, color = Skin.heading, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        }
    }
}
