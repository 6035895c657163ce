/*
 * Lists the profiles and the bedtime settings, and replaces the whole list with a one-profile
 * editor while `editing` holds a profile. The editor works on a draft kept in remembered state;
 * each row swaps the draft for a changed copy, and nothing reaches the store until Save. Save
 * checks the birthday and the name, then stores the profile through applyProfile and saveProfiles.
 * Delete asks first through model.menu and signs out the active profile when that is the one
 * removed. Every clock row moves in 30-minute steps that wrap at midnight.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
 * Settings › Profiles: everyone who uses the TV, each opening its editor, a new one, and bedtime,
 * when children keep only Learn and Stories.
 */
@Composable
internal fun ProfileSettings(model: AppModel) {
    val store = model.store
    var editing by remember { mutableStateOf<Profile?>(null) }
    // Copied to a local so the delegated state can be null-checked and used as a Profile.
    val open = editing
    if (open != null) {
        // Keyed by id, so the editor's remembered draft and fields start fresh for each profile
        // opened; closing sets editing to null and shows the list again.
        key(open.id) { ProfileEditor(model, open) { editing = null } }
        return
    }
    val row = Modifier.width(640.dp)
    store.profiles.forEach { p ->
        val born = Countdowns.showDate(p.birthDate)
        // The detail joins the birthday and, for non-admins with a positive limit, the daily
        // minutes, as in "Birthday 25/12/2015, 60 minutes a day"; an empty join becomes null.
        SettingRow(
            p.avatarText + "  " + p.name, if (p.owner) "Main admin" else if (p.admin) "Adult" else "Kid", row,
            listOfNotNull(born.takeIf { it.isNotEmpty() }?.let { "Birthday $it" },
                p.dailyMinutes.takeIf { it > 0 && !p.admin }?.let { "$it minutes a day" }).joinToString(", ").ifEmpty { null },
        ) { editing = p }
    }
    SettingRow("➕  Add a profile", null, row) {
        // With no profiles the first one added is defaultAdult(); otherwise it gets a fresh id and
        // an empty name, which Save refuses until one is typed.
        editing = if (store.profiles.isEmpty()) defaultAdult() else Profile(newId(), "", avatars.first(), avatarHues.first(), false, listOf("Apps"))
    }
    Text("Bedtime", color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    val prefs = store.prefs
    SettingRow("Bedtime for children", if (prefs.bedtimeEnabled) "On" else "Off", row, "Children keep only Learn and Stories") {
        store.savePrefs(prefs.copy(bedtimeEnabled = !prefs.bedtimeEnabled))
    }
    SettingRow("Bedtime starts", formatMinutes(prefs.bedtimeStartMinutes), row) {
        // Steps wrap at 24 × 60: 23:30 (1410) plus 30 gives 1440 % 1440 = 0, which is midnight.
        store.savePrefs(prefs.copy(bedtimeStartMinutes = (prefs.bedtimeStartMinutes + 30) % (24 * 60)))
    }
    SettingRow("Bedtime ends", formatMinutes(prefs.bedtimeEndMinutes), row) {
        store.savePrefs(prefs.copy(bedtimeEndMinutes = (prefs.bedtimeEndMinutes + 30) % (24 * 60)))
    }
}

/**
 * One profile's rows, then the pages and hours a child may use; Save keeps it (with one main
 * admin) and Delete removes it.
 */
@Composable
private fun ProfileEditor(model: AppModel, start: Profile, close: () -> Unit) {
    val store = model.store
    // Remembered without a key, so the draft lasts across recompositions and is reset only by the
    // key(open.id) around the editor.
    val draft = remember { mutableStateOf(start) }
    val makeOwner = remember { mutableStateOf(false) }
    val birthday = remember { mutableStateOf(Countdowns.showDate(start.birthDate)) }
    var problem by remember { mutableStateOf("") }
    val row = Modifier.width(640.dp)
    // Each click handler copies from this snapshot p, so every change builds on the state that is
    // shown.
    val p = draft.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(start.name.ifEmpty { "New profile" }, color = Skin.heading, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item { with(ProfileEditorNameItem(row, draft)) { invoke() } }
            item { ProfileEditorPictureItem(row, draft) }
            item { ProfileEditorColourItem(row, draft) }
            item { with(ProfileEditorColourThemeItem(row, draft)) { invoke() } }
            item { ProfileEditorBirthdayItem(row, birthday) }
            // The type row is hidden for the owner, so the main admin can't be made a kid here.
            if (!start.owner) item { ProfileEditorTypeItem(row, draft, makeOwner) }
            if (p.admin && !start.owner) item { ProfileEditorAdminItem(row, makeOwner) }
            if (p.admin && !p.owner) item { ProfileEditorPinItem(row, draft) }
            item { ProfileEditorSearchItem(row, draft) }
            item { ProfileEditorLightsItem(row, draft) }
            // Each row adds or removes one settings section from the draft's settingsTabs.
            if (p.admin && !p.owner) settingsSections.forEach { (part, title) ->
                item {
                    SettingRow("Settings: $title", if (part in p.settingsTabs) "Yes" else "No", row) {
                        draft.value = p.copy(settingsTabs = if (part in p.settingsTabs) p.settingsTabs - part else p.settingsTabs + part)
                    }
                }
            }
            if (!p.admin) {
                item { ProfileEditorRatingsItem(row, draft) }
                item { ProfileEditorScreenTimeItem(row, draft) }
                item {
                    // Each press moves the limit to the value that volumeLimits.cycle gives after
                    // the current one.
                    SettingRow("Loudest volume", "${p.maxVolume}%", row) { draft.value = p.copy(maxVolume = volumeLimits.cycle(p.maxVolume)) }
                }
                item {
                    SettingRow("Allowed hours", if (p.scheduleOn) formatMinutes(p.fromMinutes) + " to " + formatMinutes(p.toMinutes) else "Any time", row) {
                        draft.value = p.copy(scheduleOn = !p.scheduleOn)
                    }
                }
                // From and until step separately, so until may end up earlier than from.
                if (p.scheduleOn) item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ActionButton("From " + formatMinutes(p.fromMinutes)) { draft.value = p.copy(fromMinutes = (p.fromMinutes + 30) % (24 * 60)) }
                        ActionButton("Until " + formatMinutes(p.toMinutes)) { draft.value = p.copy(toMinutes = (p.toMinutes + 30) % (24 * 60)) }
                    }
                }
                profileTabs.forEach { (tab, title) ->
                    item {
                        SettingRow("Page: $title", if (tab in p.tabs) "Yes" else "No", row) {
                            draft.value = p.copy(tabs = if (tab in p.tabs) p.tabs - tab else p.tabs + tab)
                        }
                    }
                }
            }
        }
        if (problem.isNotEmpty()) Text(problem, color = Skin.accent, fontSize = 17.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ActionButton("Save") {
                // A blank birthday saves as an empty date; readDate giving null marks an
                // unreadable one, which the when below reports before anything is stored.
                val date = if (birthday.value.isBlank()) "" else Countdowns.readDate(birthday.value)
                val name = draft.value.name.trim()
                when {
                    date == null -> problem = "Type the birthday like 25/12/2015."
                    name.isEmpty() -> problem = "Give the profile a name."
                    else -> {
                        // && binds tighter than ||, so the profile becomes owner when it already
                        // was one, or when makeOwner is set and the draft is an admin.
                        val saved = draft.value.copy(name = name, owner = draft.value.owner || makeOwner.value && draft.value.admin).withBirthDate(date)
                        store.saveProfiles(applyProfile(store.profiles, saved))
                        close()
                    }
                }
            }
            // Shown only for non-owner profiles already in the store, so a new, unsaved profile
            // offers just Save and Cancel.
            if (!start.owner && store.profiles.any { it.id == start.id }) ActionButton("Delete") {
                model.menu("Delete ${start.name}?", "Delete" to {
                    // The rest go through normalizeProfiles before saving, and an active profile
                    // that was deleted is signed out.
                    store.saveProfiles(normalizeProfiles(store.profiles.filterNot { it.id == start.id }))
                    if (store.activeId == start.id) model.signIn(null)
                    close()
                })
            }
            ActionButton("Cancel", onClick = close)
        }
    }
}
