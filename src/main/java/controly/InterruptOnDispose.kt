/*
 * Interrupts the given watcher thread when the Compose effect is disposed.
 */
package controly

import androidx.compose.runtime.DisposableEffectResult

internal class InterruptOnDispose(private val watcher: Thread) : DisposableEffectResult {
    override fun dispose() { watcher.interrupt() }
}
