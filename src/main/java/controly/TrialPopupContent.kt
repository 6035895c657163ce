package controly

import androidx.compose.runtime.Composable

/** Shows the trial card for a due notice; closing it closes the popup. */
@Composable
internal fun TrialPopupContent(
    core: LicenceCore,
    notice: TrialNotice,
    model: AppModel,
) {
    // The close callback only closes the popup through the model.
    TrialCard(core, notice, { model.closePopup() })
}
