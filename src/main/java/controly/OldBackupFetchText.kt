package controly

import androidx.compose.runtime.MutableState

/** Fetch the backup an older version of the app saved, using the code typed in. */
internal suspend fun oldBackupFetchText(typedState: MutableState<String>): String =
    OnlineBackup.fetchOld(typedState.value)
