// The start: runs the app the way a user would here, with Robolectric as the device. It stands in for
// the device's launcher and system side (starting the app's activity from the manifest's launcher entry,
// moving it to the background and back, recreating it, answering the photo / file pickers and permission
// dialogs, starting the services the app asks for, the notification shade) and for the user, who follows
// the steps in the file named by the system property `start.steps` (syntax in README.md, "Start").
// After each step it prints the texts on the screen: the Compose semantics tree's texts and content
// descriptions. It makes sure the gateway answers first (StartGateway) and installs the device stand-ins
// (stubs.device.DeviceStandIns). Where Robolectric renders NATIVE graphics (x86_64; tools/start.sh asks
// for it there), it also saves a PNG of the screen after each step.
// Run with tools/start.sh STEPS_FILE; it is not part of `mvn test` (surefire's test name pattern leaves it out).
package stubs.start

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.service.notification.StatusBarNotification
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.device.DeviceStandIns
import stubs.device.Speaker

@RunWith(RobolectricTestRunner::class)
// A small phone's screen: at 360 dp wide and more, the contact picker's dialog was measured again every frame.
@Config(qualifiers = "w320dp-h640dp")
class AppStart {
    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule()

    @Before
    fun host() {
        if (System.getProperty("start.log") == "true") ShadowLog.stream = System.out
        say(StartGateway.ensure())
        DeviceStandIns.install()
    }

    @After
    fun gateway() = StartGateway.stop()

    @Test
    fun start() {
        val path = System.getProperty("start.steps")?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("name the steps file: -Dstart.steps=FILE")
        val failures = StartRun(compose, File(path)).run()
        assertTrue("$failures step(s) failed", failures == 0)
    }
}

private fun say(line: String) {
    println(line)
    System.out.flush()
}

private class StepFailed(message: String) : Exception(message)

private fun fail(message: String): Nothing = throw StepFailed(message)

private enum class Stage { RESUMED, STOPPED }

// The platform's permission dialog: the action and extras of PackageManager's request-permissions intent.
private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

class StartRun(private val compose: ComposeTestRule, private val stepsFile: File) {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private var activity: ActivityController<out Activity>? = null
    private var stage = Stage.RESUMED
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startIds = 0
    private val askedServices = ArrayList<Intent>()
    private val askedActivities = ArrayList<Intent>()
    private val pickers = ArrayList<ShadowActivity.IntentForResult>()
    private val permissionRequests = ArrayList<ShadowActivity.IntentForResult>()
    private var seenNotifications = mapOf<String, String>()
    private var seenToasts = 0
    private var seenPlaybacks = mapOf<String, String>()
    private var seenLogs = 0
    private var pickedProvider = false
    private val screens: File? = File(System.getProperty("start.screens", "target/start/screens"), stepsFile.nameWithoutExtension)
        .takeIf { System.getProperty("robolectric.graphicsMode") == "NATIVE" }

    /** Runs every step; returns how many failed. */
    fun run(): Int {
        var failures = 0
        var number = 0
        screens?.let { it.deleteRecursively(); it.mkdirs() }
        step(0, "launch (the app opens from the launcher)") { launch(null) }
        for (raw in stepsFile.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            number++
            var quit = false
            val ok = step(number, line) {
                val words = words(line).map(::substitute)
                quit = perform(words.first().lowercase(), words.drop(1))
            }
            if (!ok) failures++
            if (quit) return failures
        }
        step(number + 1, "quit (end of the steps file)") { quit() }
        return failures
    }

    private fun step(number: Int, text: String, action: () -> Unit): Boolean {
        say("")
        say(">>> $number: $text")
        val ok = attempt(action)
        // What the app does after the step may throw too (on its main thread): reported, and the run goes on.
        return attempt {
            settle()
            printScreen()
            events()
            screenshot(number)
        } && ok
    }

    private fun attempt(action: () -> Unit): Boolean = try {
        action()
        true
    } catch (e: StepFailed) {
        say("!!! step failed: ${e.message}")
        false
    } catch (e: Throwable) {
        say("!!! step failed: ${e.javaClass.name}: ${e.message}")
        e.printStackTrace(System.out)
        false
    }

    /** Performs one step; true for quit. */
    private fun perform(command: String, args: List<String>): Boolean {
        fun arg(i: Int, what: String) = args.getOrNull(i) ?: fail("$command needs $what")
        when (command) {
            "launch", "open" -> launch(null)
            "type" -> type(arg(0, "a field label"), args.drop(1).joinToString(" "))
            "click" -> {
                val index = args.lastOrNull()?.takeIf { args.size > 1 && Regex("#\\d+").matches(it) }
                val text = (if (index != null) args.dropLast(1) else args).joinToString(" ").ifEmpty { fail("click needs a text") }
                click(text, index?.drop(1)?.toInt() ?: 1)
            }
            "toggle" -> toggle(args.joinToString(" ").ifEmpty { fail("toggle needs a text") })
            "scroll" -> scrollTo(args.joinToString(" ").ifEmpty { fail("scroll needs a text") })
            "back" -> back()
            "wait" -> waitSeconds(arg(0, "seconds").toDouble())
            "wait-for" -> waitFor(arg(0, "a text"), args.getOrNull(1)?.toDouble() ?: 30.0)
            "pick" -> pick(file(arg(0, "a file")), args.getOrNull(1))
            "pick-cancel" -> pickCancel()
            "grant" -> answerPermission(true)
            "deny" -> answerPermission(false)
            "services" -> startServices()
            "background" -> background()
            "foreground" -> foreground()
            "notifications" -> listNotifications()
            "tap-notification" -> tapNotification(findNotification(args.joinToString(" ")))
            "dismiss-notification" -> dismissNotification(findNotification(args.joinToString(" ")))
            "recreate" -> recreate()
            "activities" -> listActivities()
            "clipboard" -> say("clipboard: " + (app.getSystemService(ClipboardManager::class.java)!!.primaryClip
                ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app) ?: "(empty)"))
            "screen" -> Unit
            "quit" -> { quit(); return true }
            else -> fail("unknown step '$command'")
        }
        return false
    }

    // ---------------------------------------------------------------- the activity

    private fun current(): Activity = activity?.get() ?: fail("the app has no open window (use `launch`)")

    private fun launch(intent: Intent?) {
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: fail("the manifest names no launcher activity")
        val existing = activity
        if (existing != null) {
            // When a window is already open, a launcher start only brings it back through
            // foreground(), which fails the step if the app is already in front. On a device,
            // tapping the launcher icon then simply leaves the app as it is.
            if (intent == null) return foreground()
            deliver(existing, start)
            return
        }
        val component = start.component ?: app.packageManager.resolveActivity(start, 0)?.activityInfo
            ?.let { android.content.ComponentName(it.packageName, it.name) } ?: fail("nothing handles $start")
        val type = Class.forName(component.className, true, app.classLoader).asSubclass(Activity::class.java)
        activity = Robolectric.buildActivity(type, Intent(start).setComponent(component)).setup()
        stage = Stage.RESUMED
    }

    /** An intent for the app's own activity: a new intent to the open one (singleTop), brought to the front. */
    private fun deliver(controller: ActivityController<out Activity>, intent: Intent) {
        // Each intent for the app's own activity goes to the open activity through onNewIntent,
        // whatever the manifest's launch mode or the intent's flags. The activity is first paused,
        // or restarted and started if it was stopped. On a device, a standard-mode activity
        // started without flags gets a new instance on top of the old one instead.
        if (stage == Stage.STOPPED) {
            controller.restart().start()
        } else {
            controller.pause()
        }
        controller.newIntent(intent)
        controller.resume().topActivityResumed(true)
        stage = Stage.RESUMED
    }

    private fun background() {
        val controller = activity ?: fail("the app has no open window")
        if (stage == Stage.STOPPED) fail("the app is already in the background")
        controller.userLeaving().pause().stop().saveInstanceState(Bundle())
        stage = Stage.STOPPED
        say("the app is in the background")
    }

    private fun foreground() {
        val controller = activity ?: return launch(null)
        if (stage == Stage.RESUMED) fail("the app is already in the foreground")
        controller.restart().start().resume().topActivityResumed(true)
        stage = Stage.RESUMED
    }

    private fun recreate() {
        val controller = activity ?: fail("the app has no open window")
        // A stopped activity is first resumed, so a recreate here always ends with the activity in
        // the foreground. On a device, recreating an activity does not bring it to the front.
        if (stage == Stage.STOPPED) controller.restart().start().resume()
        controller.recreate()
        stage = Stage.RESUMED
    }

    private fun back() {
        current()
        if (stage != Stage.RESUMED) fail("the app is in the background")
        try {
            Espresso.pressBackUnconditionally()
        } catch (e: RuntimeException) {
            (current() as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        }
        closeIfFinishing()
    }

    /**
     * Only the back step calls this, so an activity that finishes itself in any other way stays
     * open here. On a device, the system would stop and destroy it.
     */
    private fun closeIfFinishing() {
        val controller = activity ?: return
        if (!controller.get().isFinishing) return
        if (stage == Stage.RESUMED) controller.pause().stop()
        controller.destroy()
        activity = null
        say("the app's window closed")
    }

    private fun quit() {
        activity?.let { controller ->
            if (stage == Stage.RESUMED) controller.pause()
            controller.stop().destroy()
        }
        activity = null
        services.values.forEach { it.destroy() }
        services.clear()
        say("quit")
    }

    // ---------------------------------------------------------------- the user on the screen

    private fun type(label: String, text: String) {
        val field = pickNode(label, SemanticsMatcher("is a text field") { SemanticsActions.SetText in it.config }, 1)
            ?: fail("no text field labelled '$label'")
        val node = compose.onNode(byId(field.id))
        runCatching { node.performScrollTo() }
        node.performTextReplacement(text)
    }

    private fun click(text: String, index: Int) {
        val target = pickNode(text, null, index) ?: run {
            runCatching { scrollTo(text) }
            pickNode(text, null, index)
        } ?: fail("nothing on the screen reads '$text'")
        if (SemanticsProperties.Disabled in target.config) say("note: '$text' is disabled")
        val node = compose.onNode(byId(target.id))
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Taps the checkbox, switch or radio button that reads [text] or sits on the same line as it. */
    private fun toggle(text: String) {
        val isToggle = SemanticsMatcher("is a checkbox, switch or radio button") {
            SemanticsProperties.ToggleableState in it.config || SemanticsProperties.Selected in it.config
        }
        val label = pickNode(text, null, 1) ?: run {
            runCatching { scrollTo(text) }
            pickNode(text, null, 1)
        } ?: fail("nothing on the screen reads '$text'")
        val target = if (isToggle.matches(label)) label else {
            val line = label.boundsInRoot
            nodes().filter { isToggle.matches(it) && it.boundsInRoot.center.y in line.top..line.bottom }
                .minByOrNull { minOf(kotlin.math.abs(it.boundsInRoot.right - line.left), kotlin.math.abs(it.boundsInRoot.left - line.right)) }
                ?: fail("no checkbox or switch next to '$text'")
        }
        val node = compose.onNode(byId(target.id))
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun scrollTo(text: String) {
        val wanted = SemanticsMatcher("reads '$text'") { matches(it.config, text, exact = false) }
        val containers = compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes(false)
        for (container in containers) {
            if (runCatching { compose.onNode(byId(container.id)).performScrollToNode(wanted) }.isSuccess) return
        }
        fail("no list on the screen has '$text'")
    }

    /** The [index]th node reading [text] (exactly, else containing it, ignoring case), preferring clickable ones. */
    private fun pickNode(text: String, kind: SemanticsMatcher?, index: Int): SemanticsNode? {
        val all = nodes().filter { kind == null || kind.matches(it) }
        for (exact in listOf(true, false)) {
            val found = all.filter { matches(it.config, text, exact) }
            if (found.isEmpty()) continue
            val clickable = found.filter { SemanticsActions.OnClick in it.config || SemanticsActions.SetText in it.config }
            val candidates = clickable.ifEmpty { found }
            if (candidates.size > 1 && index == 1) say("note: ${candidates.size} matches for '$text', using the first (add #N to pick another)")
            return candidates.getOrNull(index - 1) ?: fail("only ${candidates.size} matches for '$text'")
        }
        return null
    }

    private fun matches(config: SemanticsConfiguration, text: String, exact: Boolean): Boolean {
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return if (exact) texts.any { it == text } else texts.any { it.contains(text, ignoreCase = true) }
    }

    private fun byId(id: Int) = SemanticsMatcher("node $id") { it.id == id }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.sortedWith(readingOrder).forEach(::walk)
        }
        walk(root)
        out
    }

    private fun roots(): List<SemanticsNode> = if (activity == null) emptyList() else try {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
    } catch (e: Throwable) {
        emptyList()
    }

    /** The texts on the screen, one line per node that shows any, indented by nesting. */
    private fun screenLines(): List<String> {
        val controller = activity ?: return listOf("(the app has no open window)")
        if (stage == Stage.STOPPED) return listOf("(the app is in the background: ${controller.get().javaClass.simpleName} stopped)")
        val lines = ArrayList<String>()
        val roots = roots()
        roots.forEachIndexed { i, root ->
            if (roots.size > 1) lines += if (i == 0) "[window]" else "[window ${i + 1}: dialog or popup]"
            // Only what shows: nodes inside the window and inside the lists and scrolling panes that hold them.
            fun walk(node: SemanticsNode, depth: Int, clip: Rect) {
                val bounds = node.boundsInRoot
                val line = describe(node.config)?.takeIf { bounds.overlaps(clip) }
                if (line != null) lines += "  ".repeat(depth) + line
                val scrolls = SemanticsProperties.VerticalScrollAxisRange in node.config ||
                    SemanticsProperties.HorizontalScrollAxisRange in node.config
                val inner = if (scrolls) clip.intersect(bounds) else clip
                node.children.sortedWith(readingOrder).forEach { walk(it, if (line != null) depth + 1 else depth, inner) }
            }
            walk(root, 0, Rect(0f, 0f, root.size.width.toFloat(), root.size.height.toFloat()))
        }
        return lines.ifEmpty { listOf("(nothing on the screen)") }
    }

    /**
     * Top to bottom, then left to right, as the screen reads (the semantics order puts top bars last);
     * by the unclipped position, so that what is scrolled out of sight keeps its place.
     */
    private val readingOrder = compareBy<SemanticsNode>({ it.positionInRoot.y }, { it.positionInRoot.x })

    private fun describe(c: SemanticsConfiguration): String? {
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it.isNotBlank() }
        val descriptions = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().filter { it.isNotBlank() }
        val tags = ArrayList<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { tags += roleName(it) }
        if (tags.isEmpty() && SemanticsActions.OnClick in c && SemanticsActions.SetText !in c) tags += "click"
        when (c.getOrNull(SemanticsProperties.ToggleableState)) {
            ToggleableState.On -> tags += "on"
            ToggleableState.Off -> tags += "off"
            ToggleableState.Indeterminate -> tags += "partly"
            null -> Unit
        }
        if (c.getOrNull(SemanticsProperties.Selected) == true) tags += "selected"
        if (SemanticsProperties.Disabled in c) tags += "disabled"
        c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { tags += "progress" }
        val body = if (SemanticsActions.SetText in c) {
            val value = c.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            val shown = if (SemanticsProperties.Password in c) "•".repeat(value.length) else value
            tags.add(0, "field")
            (texts.filter { it != value } + descriptions.map { "<$it>" }).joinToString(" · ") + ": " + "\"$shown\""
        } else {
            (texts + descriptions.map { "<$it>" }).joinToString(" · ")
        }
        c.getOrNull(SemanticsProperties.Error)?.let { tags += "error: $it" }
        if (body.isEmpty() && (tags.isEmpty() || tags == listOf("click"))) return null
        return (if (tags.isEmpty()) "" else tags.joinToString(", ", "[", "] ")) + body
    }

    private fun roleName(role: Role) = when (role) {
        Role.Button -> "button"
        Role.Checkbox -> "checkbox"
        Role.Switch -> "switch"
        Role.RadioButton -> "radio"
        Role.Tab -> "tab"
        Role.Image -> "image"
        Role.DropdownList -> "dropdown"
        else -> role.toString().lowercase()
    }

    private fun printScreen() {
        say("screen:")
        screenLines().forEach { say("  $it") }
    }

    // ---------------------------------------------------------------- time

    /** Lets [ms] of real time pass for the app: its main thread, its Compose clock and its background threads. */
    private fun tick(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        if (activity != null) {
            runCatching { compose.mainClock.advanceTimeBy(ms) }
            runCatching { compose.waitForIdle() }
        }
        reapServices()
    }

    /**
     * After a step: lets the app work until it has no HTTP request in flight and the screen has not
     * changed for 0.7 s (at most 20 s), as a user waits for the app to finish before the next step.
     */
    private fun settle() {
        var last = screenLines()
        var stable = 0L
        var total = 0L
        while (total < 20_000 && (stable < 700 || requestInFlight())) {
            tick(100)
            total += 100
            val now = screenLines()
            if (now == last) stable += 100 else { stable = 0; last = now }
        }
        collectStarts()
    }

    /** An OkHttp call of the app running on some thread (the realtime socket's reader loop does not count). */
    private fun requestInFlight(): Boolean = Thread.getAllStackTraces().values.any { stack ->
        stack.any { it.className.startsWith("okhttp3.internal.connection.RealCall") } &&
            stack.none { it.className.startsWith("okhttp3.internal.ws.RealWebSocket") }
    }

    private fun waitSeconds(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        var last = screenLines()
        val started = System.nanoTime()
        while (System.nanoTime() < end) {
            tick(100)
            val now = screenLines()
            if (now != last) {
                say(String.format("  ... after %.1f s the screen changed:", (System.nanoTime() - started) / 1e9))
                (last - now.toSet()).forEach { say("  - $it") }
                (now - last.toSet()).forEach { say("  + $it") }
                last = now
            }
            events()
        }
    }

    private fun waitFor(text: String, seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (nodes().none { matches(it.config, text, exact = false) }) {
            if (System.nanoTime() > end) fail("'$text' did not show within $seconds s")
            tick(100)
            events()
        }
    }

    // ---------------------------------------------------------------- what the app asked the system for

    /** Sorts the activity starts the app asked for: its own activity gets the intent, pickers wait for `pick`. */
    private fun collectStarts() {
        val host = shadowOf(app)
        val starts = generateSequence { host.nextStartedActivityForResult }.toList().reversed()
        host.clearNextStartedActivities()
        for (start in starts) {
            val intent = start.intent
            val own = (intent.component?.packageName ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName) ==
                app.packageName
            when {
                own -> activity?.let { deliver(it, intent) } ?: launch(intent)
                intent.action == REQUEST_PERMISSIONS -> {
                    permissionRequests += start
                    val names = intent.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
                    say("the app asks for permission: ${names.joinToString()} (answer with `grant` or `deny`)")
                }
                // Any other app's activity started for a result is held as a picker for `pick` or
                // `pick-cancel`, whatever its action. On a device, the activity that was started
                // would produce the result itself.
                start.requestCode >= 0 -> {
                    pickers += start
                    say("the app opened the system's ${describeIntent(intent)} (answer with `pick FILE [TYPE]` or `pick-cancel`)")
                }
                else -> {
                    // Nothing opens for another app's activity that was not started for a result,
                    // and the app's own activity stays resumed. On a device, it would be paused
                    // and stopped behind the new activity.
                    askedActivities += intent
                    say("the app asked for an activity: ${describeIntent(intent)}")
                }
            }
        }
        if (starts.any { it.intent.component?.packageName == app.packageName }) settle()
    }

    private fun describeIntent(intent: Intent): String {
        if (intent.action == Intent.ACTION_CHOOSER) {
            @Suppress("DEPRECATION")
            val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            return "chooser \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE) ?: ""}\" for " + (inner?.let(::describeIntent) ?: "nothing")
        }
        val parts = ArrayList<String>()
        parts += when (intent.action) {
            "android.provider.action.PICK_IMAGES" -> "photo picker"
            Intent.ACTION_OPEN_DOCUMENT -> "file picker"
            Intent.ACTION_GET_CONTENT -> "content picker"
            else -> intent.action ?: "(no action)"
        }
        intent.data?.let { parts += it.toString() }
        intent.type?.let { parts += "type $it" }
        intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.let { parts += "types ${it.joinToString()}" }
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { parts += "text \"$it\"" }
        intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { parts += "subject \"$it\"" }
        return parts.joinToString(" ")
    }

    private fun listActivities() {
        collectStarts()
        if (askedActivities.isEmpty()) say("the app asked for no other activity")
        askedActivities.forEach { say("asked for: ${describeIntent(it)}") }
        askedActivities.clear()
    }

    private fun file(path: String): File {
        val beside = File(stepsFile.absoluteFile.parentFile, path)
        return if (!File(path).isAbsolute && beside.isFile) beside else File(path)
    }

    private fun pick(file: File, type: String?) {
        if (!file.isFile) fail("no file $file")
        val request = pickers.removeLastOrNull() ?: fail("no picker is open")
        if (!pickedProvider) {
            Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
            pickedProvider = true
        }
        val uri = PickedFiles.add(file, type)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        val result = Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            result.clipData = android.content.ClipData.newRawUri(null, uri)
        }
        shadowOf(current()).receiveResult(request.intent, Activity.RESULT_OK, result)
        say("picked $file as $uri (${app.contentResolver.getType(uri) ?: "type unknown"})")
    }

    private fun pickCancel() {
        val request = pickers.removeLastOrNull() ?: fail("no picker is open")
        shadowOf(current()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
    }

    /** Answers the platform's permission dialog as the user would, for every permission it asks for. */
    private fun answerPermission(grant: Boolean) {
        val request = permissionRequests.removeFirstOrNull() ?: fail("the app asked for no permission")
        val permissions = request.intent.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
        // Every permission in the request gets the same answer. The device's dialog asks about
        // them one at a time, and the user there may grant some and deny others.
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent(REQUEST_PERMISSIONS).putExtra(PERMISSION_NAMES, permissions)
            .putExtra(PERMISSION_RESULTS, IntArray(permissions.size) { result })
        shadowOf(current()).receiveResult(request.intent, Activity.RESULT_OK, answer)
        say("${if (grant) "granted" else "denied"} ${permissions.joinToString()}")
    }

    /**
     * Services the app asked for start only at a `services` step, all at once, each with start
     * flags 0 and a new start id. The system would start each one as soon as it was asked.
     */
    private fun startServices() {
        collectServices()
        if (askedServices.isEmpty()) fail("the app asked to start no service")
        for (intent in askedServices) {
            val name = intent.component?.className ?: fail("service intent without a component: $intent")
            val running = services[name]
            val id = ++startIds
            if (running != null) {
                running.withIntent(intent).startCommand(0, id)
            } else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name, true, app.classLoader) as Class<Service>
                services[name] = Robolectric.buildService(type, intent).create().startCommand(0, id)
            }
            say("started ${name.substringAfterLast('.')}")
        }
        askedServices.clear()
    }

    private fun collectServices() {
        val host = shadowOf(app)
        generateSequence { host.nextStartedService }.forEach { intent ->
            askedServices += intent
            say("the app asked to start the service ${intent.component?.className?.substringAfterLast('.')} (start it with `services`)")
        }
    }

    /** Services that stopped themselves, or that the app stopped, are destroyed as the system would. */
    private fun reapServices() {
        val host = shadowOf(app)
        generateSequence { host.nextStoppedService }.forEach { intent ->
            askedServices.removeAll { it.component == intent.component }
            services.remove(intent.component?.className)?.let {
                it.destroy()
                say("the app stopped ${intent.component?.className?.substringAfterLast('.')}")
            }
        }
        services.entries.removeAll { (name, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { stopped ->
                if (stopped) {
                    controller.destroy()
                    say("${name.substringAfterLast('.')} stopped itself")
                }
            }
        }
    }

    // ---------------------------------------------------------------- notifications

    private fun posted(): List<StatusBarNotification> = notifications.activeNotifications.sortedBy { it.postTime }

    private fun key(n: StatusBarNotification) = "${n.tag}:${n.id}"

    private fun summary(n: StatusBarNotification): String {
        val extras = n.notification.extras
        val parts = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT),
            extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString(" / "),
        ).map { it.toString() }.filter { it.isNotBlank() }
        val flags = listOfNotNull(
            "ongoing".takeIf { n.notification.flags and Notification.FLAG_ONGOING_EVENT != 0 },
            "channel ${n.notification.channelId}".takeIf { n.notification.channelId != null },
        )
        return parts.joinToString(" — ") + flags.joinToString(", ", " (", ")")
    }

    private fun listNotifications() {
        val all = posted()
        if (all.isEmpty()) say("no notifications")
        all.forEachIndexed { i, n -> say("notification ${i + 1}: ${summary(n)}") }
    }

    private fun findNotification(which: String): StatusBarNotification {
        val all = posted()
        if (all.isEmpty()) fail("no notifications")
        which.toIntOrNull()?.let { return all.getOrNull(it - 1) ?: fail("there are ${all.size} notifications") }
        return all.lastOrNull { summary(it).contains(which, ignoreCase = true) } ?: fail("no notification reads '$which'")
    }

    private fun tapNotification(n: StatusBarNotification) {
        val intent = n.notification.contentIntent ?: fail("the notification does nothing when tapped")
        say("tapped: ${summary(n)}")
        intent.send()
        if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(n.tag, n.id)
        tick(100)
        collectStarts()
    }

    private fun dismissNotification(n: StatusBarNotification) {
        if (n.notification.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR) != 0) {
            fail("this notification can't be dismissed: ${summary(n)}")
        }
        say("dismissed: ${summary(n)}")
        notifications.cancel(n.tag, n.id)
        n.notification.deleteIntent?.send()
    }

    // ---------------------------------------------------------------- after each step

    /** Prints what the app did besides the screen: notifications, requests to the system, toasts. */
    private fun events() {
        collectStarts()
        collectServices()
        val now = posted().associate { key(it) to summary(it) }
        for ((k, text) in now) {
            val before = seenNotifications[k]
            if (before == null) say("notification posted: $text") else if (before != text) say("notification updated: $text")
        }
        for ((k, text) in seenNotifications) if (k !in now) say("notification removed: $text")
        seenNotifications = now
        // Errors the app logged (e.g. what Compose caught while composing), not the host's drawing notes.
        val logs = ShadowLog.getLogs()
        logs.drop(seenLogs).filter { it.type >= android.util.Log.ERROR && it.tag != "RippleDrawable" }.forEach { item ->
            val causes = generateSequence(item.throwable) { it.cause }.joinToString(" <- ") { "${it.javaClass.name}: ${it.message}" }
            say("the app logged an error: ${item.tag}: ${item.msg}" + if (causes.isEmpty()) "" else " ($causes)")
        }
        seenLogs = logs.size
        val toasts = shadowOf(app).shownToasts.size
        if (toasts > seenToasts) say("toast: ${ShadowToast.getTextOfLatestToast()}")
        seenToasts = toasts
        // The speaker: each player's state, and its position once a second while it plays.
        val playbacks = Speaker.playbacks().associate { p ->
            val state = p.state.name.lowercase().replace('_', ' ').replace("started", "playing")
            p.name to "$state at ${p.positionMillis / 1000} s of ${String.format("%.1f", p.durationMillis / 1000.0)} s"
        }
        for ((name, text) in playbacks) if (seenPlaybacks[name] != text) say("speaker: $name $text")
        seenPlaybacks = playbacks
    }

    private fun screenshot(number: Int) {
        val dir = screens ?: return
        val window = activity?.takeIf { stage == Stage.RESUMED }?.get()?.window?.decorView ?: return
        if (window.width <= 0 || window.height <= 0) return
        runCatching {
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val file = File(dir, String.format("%02d.png", number))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            say("png: $file")
        }.onFailure { say("png: not saved (${it.message})") }
    }

    // ---------------------------------------------------------------- steps

    /** `{code:EMAIL}` becomes the last confirmation code the gateway mailed to EMAIL. */
    private fun substitute(word: String): String = Regex("\\{code:([^}]+)\\}").replace(word) {
        StartGateway.confirmationCode(it.groupValues[1])
    }

    private fun words(line: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < line.length) {
            when {
                line[i].isWhitespace() -> i++
                line[i] == '"' -> {
                    val word = StringBuilder()
                    i++
                    while (i < line.length && line[i] != '"') {
                        if (line[i] == '\\' && i + 1 < line.length) i++
                        word.append(line[i++])
                    }
                    i++
                    out += word.toString()
                }
                else -> {
                    val start = i
                    while (i < line.length && !line[i].isWhitespace()) i++
                    out += line.substring(start, i)
                }
            }
        }
        return out
    }
}
