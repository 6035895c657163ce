/*
 * Runs model.voice.look, then waits three seconds, and repeats until its coroutine is cancelled.
 */
package controly

import kotlinx.coroutines.delay

internal suspend fun lookVoiceLoop(model: AppModel) { while (true) { model.voice.look(); delay(3_000) } }
