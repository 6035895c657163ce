/*
 * Two panes: on the left, a list of tabs filtered by the active profile's permissions; on the
 * right, the chosen tab's settings. The chosen tab is remembered state that pressing a row sets.
 * The right pane is keyed on it, so its scroll state starts afresh for each tab.
 * SettingsTabContent maps each tab to the composables that make up its settings.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Settings: the tabs this profile may open down the left (the owner, and the TV with nobody
 * signed in, may open all), the chosen tab's settings on the right.
 */
@Composable
fun SettingsScreen(model: AppModel, web: WebRemote) {
    val active = model.store.active
    // With no active profile, or an owner, every tab is listed. Otherwise a tab is listed only if
    // its permission is in settingsTabs; for example, a profile holding just General's permission
    // sees one tab.
    val tabs = SettingsTab.entries.filter { active == null || active.owner || it.permission in active.settingsTabs }
    // Starts on the first listed tab, or null when no tab is listed.
    var chosen by remember { mutableStateOf(tabs.firstOrNull()) }
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.width(300.dp).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            tabs.forEach { tab ->
                SettingRow(tab.icon + "  " + tab.title, if (tab == chosen) "›" else null, Modifier.fillMaxWidth(), tab.blurb) { chosen = tab }
            }
        }
        // Each tab opens at its top.
        key(chosen) {
            // Because it sits inside key(chosen), this rememberScrollState is created anew
            // whenever the chosen tab changes.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With nothing chosen, the column stays empty.
                val tab = chosen ?: return@Column
                Text(tab.title, color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                SettingsTabContent(tab, model, web)
            }
        }
    }
}

/** One tab's settings. A tab whose settings aren't built yet shows its title alone. */
@Composable
internal fun SettingsTabContent(tab: SettingsTab, model: AppModel, web: WebRemote) {
    // A tab with no branch falls into the empty else, leaving only the title drawn above it.
    when (tab) {
        // The Windows tab stacks two groups: the Windows settings, then the startup settings.
        SettingsTab.Windows -> { WindowsSettings(model, web); StartupSettings(model) }
        SettingsTab.Iptv -> IptvSettings(model)
        SettingsTab.FreeChannels -> FreeTvSettings(model)
        SettingsTab.Upkeep -> UpkeepSettings(model)
        SettingsTab.About -> AboutSettings(model)
        SettingsTab.Profiles -> ProfileSettings(model)
        SettingsTab.WebRemotePage -> WebRemoteSettings(model, web)
        SettingsTab.MobileApp -> MobileAppSettings(model, web)
        SettingsTab.Ai -> AiSettings(model)
        SettingsTab.General -> GeneralSettings(model)
        SettingsTab.System -> ThisPcSettings(model)
        SettingsTab.Lights -> SmartHomeSettings(model)
        SettingsTab.Casting -> CastingSettings(model)
        else -> {}
    }
}
