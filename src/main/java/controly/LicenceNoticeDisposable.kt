package controly

import androidx.compose.runtime.DisposableEffectResult

/** Dismisses the licence notice when its compose effect is disposed. */
class LicenceNoticeDisposable(
    private val core: LicenceCore,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, dismissing the notice through the core.
     */
    override fun dispose() = core.dismissNotice()
}
