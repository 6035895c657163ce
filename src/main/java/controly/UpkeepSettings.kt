/*
 * Builds the Updates & backup settings page from the model's update status and the store. Each row
 * writes back through store.savePrefs or store.saveBackup, or calls a model action. Restores, the
 * code email and the keep-a-copy toggle run on the page's coroutine scope under one shared busy
 * flag. While it is set, their buttons are off. When Restore.canUseCodes is false, the page stops
 * after the backup heading. The helpers below check a backup password before saving it, and fetch
 * and apply this PC's backup, reporting each outcome through showResult.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings › Updates & backup: the version, the update check and install, the overnight update;
 * then, where this build has a backup server, the daily backup and its password, restoring this
 * PC's backup, the recovery code (shown, emailed, kept with support) and restoring an old PC's.
 */
@Composable
fun UpkeepSettings(model: AppModel) {
    val store = model.store
    val update = model.update
    val row = Modifier.fillMaxWidth()
    val scope = rememberCoroutineScope()
    // One flag is shared by all four coroutine tasks, so only one runs at a time. Each task is
    // handed the flag to clear when it ends.
    val busy = remember { mutableStateOf(false) }

    SettingsHeading("UPDATES")
    Text("This is Controly TV ${AppUpdater.currentName}.", color = Skin.ink, fontSize = 17.sp)
    // The row shows "…" while a check runs. An empty message becomes null, so no detail line is
    // shown.
    SettingRow("Look for an update", if (update.busy) "…" else null, row, update.message.ifEmpty { null }) {
        model.checkForUpdate(false)
    }
    // This row exists only while update.available holds a release.
    update.available?.let { found ->
        SettingRow("Install version ${found.name}", null, row, "Controly TV closes, puts it in place and opens again") {
            model.installUpdate()
        }
    }
    SettingRow("Update overnight", onOff(store.prefs.nightUpdate), row, "Between 3 and 5 at night, when nothing is on") {
        // The pref is read again at click time and flipped.
        store.savePrefs(store.prefs.copy(nightUpdate = !store.prefs.nightUpdate))
    }

    SettingsHeading("ONLINE BACKUP")
    // Without a backup server in this build there is nothing to back up to, as on the web remote.
    if (!Restore.canUseCodes) {
        Text("This copy of the app has no backup server.", color = Skin.soft, fontSize = 16.sp)
        // Returning here skips every backup, restore and recovery row below.
        return
    }
    val backup = store.backup
    SettingRow("Back up every day", onOff(backup.auto), row, "While Controly TV is open") {
        // store.backup is read fresh at click time rather than through the captured backup, so the
        // flip uses the current value.
        store.saveBackup(store.backup.copy(auto = !store.backup.auto))
    }
    // A lastTime of 0 means no backup has been made. Any other value is shown as weekday, day,
    // short month and 24-hour time.
    val last = if (backup.lastTime == 0L) "Never backed up." else "Last backup: ${ukFormat("EEE d MMM HH:mm", Date(backup.lastTime))}."
    // The last-backup text is joined with lastMessage. trim drops the trailing space when
    // lastMessage is empty.
    SettingRow("Back up now", if (model.backingUp) "Backing up…" else null, row, "$last ${backup.lastMessage}".trim()) {
        // worthKeeping is checked first, so an empty store is reported rather than uploaded.
        if (!OnlineBackup.worthKeeping(store)) showResult(model, "Back up", false, "There's nothing to back up yet.")
        else model.backUpNow(done = { ok, said -> showResult(model, "Back up", ok, said) })
    }
    val password = remember { mutableStateOf("") }
    // Input is cut at 100 characters. The typed value lives only in this remembered state until it
    // is saved.
    TextEntry(password.value, { password.value = it.take(100) }, "Backup password: with one, logins go in too, scrambled", row, secret = true)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        ActionButton("Save the password") { savePassword(model, password) }
        // This is enabled only while a password is stored. Saving an empty one makes later backups
        // leave logins out.
        ActionButton("Back up without passwords", enabled = backup.password.isNotEmpty()) {
            store.saveBackup(store.backup.copy(password = ""))
            showResult(model, "Backup password", true, "Later backups will leave passwords out.")
        }
    }

    SettingsHeading("RESTORE THIS PC")
    val restorePassword = remember { mutableStateOf("") }
    // Left blank, restoreThisPc uses the stored password, unlocked.
    TextEntry(restorePassword.value, { restorePassword.value = it.take(100) }, "Backup password (blank: the one this PC keeps)", row, secret = true)
    ActionButton("Restore this PC's backup", enabled = !busy.value) {
        // busy is set before the launch, so a second press before the coroutine starts is already
        // blocked.
        busy.value = true
        scope.launch { restoreThisPc(model, restorePassword.value, busy) }
    }

    SettingsHeading("RECOVERY CODE")
    val showCode = remember { mutableStateOf(false) }
    // The code can be null; the row then explains why there is none instead of showing it.
    val code = OnlineBackup.recoveryCode
    SettingRow(
        "Show the recovery code", if (showCode.value) null else "Show", row,
        if (!showCode.value) "Type it on a new PC to bring this PC's backup there"
        else code ?: "Windows didn't give a number for this PC, so there is no code.",
    ) { showCode.value = !showCode.value }
    val email = remember { mutableStateOf("") }
    TextEntry(email.value, { email.value = it.take(120) }, "Your email address", row)
    ActionButton("Email me the code", enabled = !busy.value && email.value.isNotBlank()) {
        busy.value = true
        scope.launch { oldBackupSendEmail(model, email, busy) }
    }
    SettingRow("Keep a copy with Controly support", onOff(backup.codeKept), row, "So support can find the backup if the code is lost") {
        // SettingRow gets no enabled flag here, so busy is checked inside the click. The current
        // codeKept value is passed for the task to toggle.
        if (!busy.value) {
            busy.value = true
            scope.launch { oldBackupKeepToggle(model, store.backup.codeKept, busy) }
        }
    }

    SettingsHeading("FROM AN OLD PC")
    val typed = remember { mutableStateOf("") }
    val oldPassword = remember { mutableStateOf("") }
    TextEntry(typed.value, { typed.value = it.take(100) }, "The old PC's recovery code", row)
    TextEntry(oldPassword.value, { oldPassword.value = it.take(100) }, "Its backup password, if it had one", row, secret = true)
    ActionButton("Restore the old PC's backup", enabled = !busy.value && typed.value.isNotBlank()) {
        busy.value = true
        scope.launch { oldBackupRestore(oldPassword.value, model, typed, busy) }
    }
}

/** Keeps the typed backup password, locked by Windows, for the backups after this. */
private fun savePassword(model: AppModel, password: MutableState<String>) {
    val typed = password.value
    // Under 8 characters nothing is locked. For example, "abc123" leaves locked empty and brings
    // "Use at least 8 characters." An empty result from Secrets.lock counts as a failure too.
    val locked = if (typed.length < 8) "" else Secrets.lock(typed)
    if (locked.isNotEmpty()) {
        model.store.saveBackup(model.store.backup.copy(password = locked))
        // The field is cleared only on success, so a refused password stays there to edit.
        password.value = ""
    }
    showResult(
        model, "Backup password", locked.isNotEmpty(),
        when {
            typed.length < 8 -> "Use at least 8 characters."
            locked.isEmpty() -> "Windows couldn't keep that password."
            else -> "Password saved. It's used from the next backup."
        },
    )
}

/** Fetches this PC's own backup and puts it back, as the old PC's is in [oldBackupRestore]. */
private suspend fun restoreThisPc(model: AppModel, password: String, busy: MutableState<Boolean>) {
    val said = try {
        // Only the fetch runs on the IO dispatcher; applying and saving stay on the caller's
        // context.
        val fetched = withContext(Dispatchers.IO) { onlineBackupFetchText() }
        // A blank typed password falls back to the stored one, unlocked by Secrets.
        val message = Restore.apply(fetched, password.ifEmpty { Secrets.unlock(model.store.backup.password) }, model.store)
        model.store.saveBackup(model.store.backup.copy(lastRestore = System.currentTimeMillis()))
        // model.signIn(null) is called when the restore leaves profiles but none active, the state
        // in which TvScreen would show the profile chooser.
        if (model.store.profiles.isNotEmpty() && model.store.active == null) model.signIn(null)
        true to message
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // An error with no message gets a fallback text, so the user is always told something.
        val message = error.message ?: "The backup couldn't be fetched."
        // After Windows is installed again this PC has a new id, so only the saved code finds it.
        false to if (message.contains("no backup", true))
            "$message If Windows was installed again, type the recovery code you saved under From an old PC."
        else message
    }
    // The result is shown on success and on failure alike, and only then is busy cleared to
    // re-enable the buttons.
    showResult(model, "Restore", said.first, said.second)
    busy.value = false
}
