/*
 * Turns voice on in a fresh store, starts the model's listener with look, and appends a phrase to
 * the heard file under STAND_INS, then waits for Radio to open. Both waits share one 20-second
 * deadline; the first fails with the voice status, the second with a message. stop runs in finally
 * so the listener ends even when the test fails.
 */
package controly

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** Voice commands through the recogniser stand-in (stubs/bin), which hears what is written to its file. */
class VoiceTest {
    @Test
    fun aHeardOpenRadioOpensRadio() {
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        store.savePrefs(store.prefs.copy(voice = true))
        val model = AppModel(store)
        model.web = WebRemote(model)
        val heard = File(System.getenv("STAND_INS"), "heard").apply { parentFile.mkdirs(); writeText("") }
        try {
            model.voice.look()
            val until = System.currentTimeMillis() + 20_000
            while (!model.voice.listening) { check(System.currentTimeMillis() < until) { model.voice.status }; Thread.sleep(50) }
            heard.appendText("open radio\n")
            while (model.section != Section.Radio) { check(System.currentTimeMillis() < until) { "Radio didn't open" }; Thread.sleep(50) }
            assertEquals("🎤  Opening Radio", model.notice)
        } finally {
            model.voice.stop()
        }
    }
}
