package controly

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

/** The PC side from the TV: the Apps page over the stand-in Start menu and window list, and power. */
@OptIn(ExperimentalTestApi::class)
class PcSideTest {
    private val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))).apply { store.setupDone = true }
    /**
     * File throws if STAND_INS is unset; mkdirs lets a first run start without the folder.
     */
    private val standIns = File(System.getenv("STAND_INS")).apply { mkdirs() }

    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Notepad sits in a subfolder while Uninstall Notepad sits at the top; the first test expects
     * Notepad to be listed and the Uninstall entry not.
     */
    init {
        val menu = File(System.getenv("ProgramData"), "Microsoft/Windows/Start Menu/Programs")
        File(menu, "Accessories").mkdirs()
        File(menu, "Accessories/Notepad.lnk").writeText("")
        File(menu, "Uninstall Notepad.lnk").writeText("")
    }

    @Test
    fun anAppOpensOutsideAndTheTvStepsAsideUntilItCloses() = runComposeUiTest {
        var asides = 0
        var backs = 0
        showTv(model)
        // The callbacks are swapped in after showTv and only count calls, so the test can see how
        // often the TV stepped aside and came back.
        model.stepAside = { asides++ }
        model.comeBack = { backs++ }
        onNodeWithText("Apps", useUnmergedTree = true).performClick()
        until("the Start menu's apps") { seen("Notepad") }
        assertFalse(seen("Uninstall"))
        onNodeWithText("Notepad").performClick()
        val windows = File(standIns, "windows.txt")
        // The condition needs a Notepad line in windows.txt and exactly one step aside; the TV
        // must not have come back yet.
        until("the app's window") { windows.isFile && windows.readLines().any { it.endsWith("\tNotepad") } && asides == 1 }
        assertEquals(0, backs)
        // Closing the app's window: its process ends.
        val process = windows.readLines().last { it.endsWith("\tNotepad") }.split("\t")[1].toLong()
        Thread.sleep(2500)
        // ifPresent skips the destroy when the process has already ended; the TV is expected to
        // come back once the process has ended.
        ProcessHandle.of(process).ifPresent { it.destroy() }
        until("the TV to come back") { backs == 1 }
        assertFalse(model.aside)
    }

    @Test
    fun appsChosenOnTheWebPageShowOnHomeAndOnAChildsAppsPage() = runComposeUiTest {
        val menu = File(System.getenv("ProgramData"), "Microsoft/Windows/Start Menu/Programs")
        File(menu, "Paint.lnk").writeText("")
        File(menu, "Calculator.lnk").writeText("")
        val owner = defaultAdult()
        // Ada is a child profile whose only tab is Apps.
        model.store.saveProfiles(listOf(owner, Profile("k", "Ada", avatars.first(), avatarHues.first(), false, listOf("Apps"), askPin = false)))
        val web = WebRemote(model)
        val pc = WebPc(web, model, PcSide())
        val apps = pc.route("/api/pc/apps", false, JSONObject())!!.getJSONArray("apps")
        // Maps each listed app's name to the id that the routes take.
        val ids = (0 until apps.length()).map(apps::getJSONObject).associate { it.getString("name") to it.getString("id") }
        // The profile form's ticked apps, then Home's card: two put on and one taken off.
        val child = JSONObject().put("id", "k").put("apps", JSONArray(listOf(ids["Notepad"], ids["Paint"])))
        // Saves Ada's ticked apps, Notepad and Paint, through the profiles route.
        WebSettings(web, model).route("/api/pc/profiles", true, JSONObject().put("save", child))
        // The Home toggles are applied in turn: Notepad on, Paint on, Notepad off. That leaves
        // only Paint on the owner's Home.
        listOf("Notepad" to true, "Paint" to true, "Notepad" to false).forEach { (app, on) ->
            pc.route("/api/pc/apps", true, JSONObject().put("home", ids[app]).put("on", on))
        }
        model.signIn(owner)
        showTv(model)
        until("Home's apps") { seen("Paint") }
        assertFalse(seen("Notepad"))
        model.signIn(model.store.profiles.first { it.id == "k" })
        model.open(Section.Apps)
        // Ada's Apps page follows her own ticks. So Notepad shows there even though it is off
        // Home, and Calculator, ticked nowhere, does not.
        until("the child's apps") { seen("Notepad") && seen("Paint") }
        assertFalse(seen("Calculator"))
    }

    @Test
    fun aSiteOpensFullScreenInTheBrowser() = runComposeUiTest {
        // The loopback site answers every request with 200 and a titled page; use closes it at the
        // end.
        LoopbackServer { 200 to "<html><title>Local page</title></html>" }.use { site ->
            model.store.saveSites(listOf(Site("Local page", site.url("/"))))
            showTv(model)
            model.open(Section.Web)
            until("the sites") { seen("Local page") }
            onNodeWithText("Local page").performClick()
            // Only a request for / with Chrome in its user-agent counts as the browser reaching
            // the page.
            until("the browser at the page", 60) { site.asked.any { it.path == "/" && "Chrome" in it.headers["user-agent"].orEmpty() } }
            // The last Chromium line in windows.txt gives the browser's process id, which is ended
            // so the browser doesn't outlive the test.
            val browser = File(standIns, "windows.txt").readLines().last { it.endsWith("\tChromium") }.split("\t")[1].toLong()
            ProcessHandle.of(browser).ifPresent { it.destroy() }
        }
    }

    @Test
    fun aPowerChoiceAsksFirstThenReachesWindows() = runComposeUiTest {
        // Deleted first, so any power.txt that exists afterwards was written during this test.
        val asked = File(standIns, "power.txt").apply { delete() }
        var closed = false
        model.closeNow = { closed = true }
        showTv(model)
        model.open(Section.Settings)
        until("Settings") { seen("This PC") }
        onNodeWithText("This PC", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        until("the power choices") { seen("Restart Windows") }
        onNodeWithText("Restart Windows").performSemanticsAction(SemanticsActions.OnClick)
        until("the question") { seen("Restart this PC? Controly TV closes first.") }
        // Choosing the row only asks the question; nothing reaches power.txt until the question is
        // answered.
        assertFalse(asked.exists())
        // The question's own button, after the row behind it.
        onAllNodesWithText("Restart Windows")[1].performSemanticsAction(SemanticsActions.OnClick)
        until("Windows to be asked") { closed }
        // The restart request must begin with /r /t 5, and closeNow must have run first.
        assertTrue(asked.readText().startsWith("/r /t 5"))
    }

    @Test
    fun theWebRemoteShutsDownAndHearsWhenHibernateIsOff() {
        val asked = File(standIns, "power.txt").apply { delete() }
        // While hibernate-off exists, the hibernate request is refused; the file is deleted before
        // the shutdown.
        val off = File(standIns, "hibernate-off").apply { writeText("") }
        var closed = false
        model.closeNow = { closed = true }
        val pc = WebPc(WebRemote(model), model, PcSide())
        val refused = runCatching { pc.route("/api/pc/windows", true, JSONObject().put("powerDo", "hibernate")) }.exceptionOrNull()
        assertTrue((refused as WebError).message!!.startsWith("Hibernate isn't switched on"))
        off.delete()
        val said = pc.route("/api/pc/windows", true, JSONObject().put("powerDo", "shutdown"))!!
        assertEquals("The PC is shutting down.", said.getString("message"))
        // power.txt must hold two lines: /h from the refused hibernate first, then the shutdown
        // request with its message.
        assertEquals(listOf("/h", "/s /t 5 /c Controly TV is shutting this PC down"), asked.readLines())
        assertTrue(closed)
    }
}
