package com.qualevel.vpn

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualevel.vpn.stubs.AndroidHost
import com.qualevel.vpn.stubs.ApiServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

// Runs the app from its start (MainActivity) against the API stand-in, playing the host's part
// between steps. Tests extend it and drive the screens as a person would.
abstract class AppDriver {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    // Each test is a fresh process for the app: CrashReporter and TunnelController start again on
    // this test's context (its database, store and session).
    @Before
    fun startServer() {
        for ((type, flag) in listOf(CrashReporter::class.java to "installed", TunnelController::class.java to "initialized")) {
            type.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
        }
        // The last process's node bookkeeping ends with it.
        listOf("retryAfter", "preferredRecoverySuccesses").forEach { (controllerField(it) as MutableMap<*, *>).clear() }
        Thread.setDefaultUncaughtExceptionHandler(null)
        ApiServer.start()
        ApiServer.reset()
        AndroidHost.reset()
    }

    @After
    fun closeApp() {
        runCatching { kotlinx.coroutines.runBlocking { TunnelController.disconnect() } }
        scenario?.close()
        // The process ends with the test: its supervisor loop stops, and work still in flight
        // finishes here (up to 5 s), not inside the next test.
        (controllerField("scope") as CoroutineScope).coroutineContext.job.children.forEach { it.cancel() }
        val deadline = System.nanoTime() + 5_000_000_000L
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ApiServer.quietFor(300)) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun controllerField(name: String) =
        TunnelController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(TunnelController)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun restart() {
        scenario?.close()
        launch()
    }

    // One step of the device's life: the host acts, the frame clock and the main looper move 100 ms,
    // and background threads (network) get a moment.
    fun step() {
        scenario?.onActivity { AndroidHost.act(it) } ?: AndroidHost.act()
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(30)
    }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    // At least the given steps and 20 s of real time (a cold JVM's first TLS calls are slow).
    fun waitFor(text: String, substring: Boolean = false, steps: Int = 150) {
        val deadline = System.nanoTime() + 20_000_000_000L
        var done = 0
        while (done++ < steps || System.nanoTime() < deadline) { if (shown(text, substring)) return; step() }
        throw AssertionError("not shown: $text; on screen: ${screen()}")
    }

    fun screen(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

    // Waits until the control is shown and enabled.
    fun click(text: String) {
        waitFor(text)
        var steps = 0
        while (steps++ < 150 && compose.onAllNodesWithText(text).fetchSemanticsNodes().none { SemanticsProperties.Disabled !in it.config }) step()
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        step()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNodeWithText(label).performTextInput(value)
        step()
    }

    // A first start: splash, then the disclosure until accepted; on Android 13+ the notification prompt follows.
    fun openPastDisclosure() {
        launch()
        click("我已閱讀並同意")
        if (shown("暫不開啟")) click("暫不開啟")
    }

    fun signIn(email: String, password: String) {
        type("電郵地址", email)
        type("密碼", password)
        click("登入")
    }

    // An account with membership, signed in, on the dashboard (billing is settled here by test code).
    fun openDashboard(email: String = "user@example.test", password: String = "secret-pass", member: Boolean = true) {
        ApiServer.createAccount(email, password)
        if (member) ApiServer.grantMembership(email)
        openPastDisclosure()
        signIn(email, password)
        waitFor("登出")
    }
}
