// The start (README): starts the API stand-in, opens MainActivity in Robolectric as a user opens
// the app, plays Android's part meanwhile (AndroidHost), waits past the splash, prints the texts on
// the screen and saves a PNG of the window (target/start.png). Not named *Test, so only
// `mvn -B test -Dtest=AppStart` runs it.
package com.qualevel.vpn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.qualevel.vpn.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ApiServer.start()
            AndroidHost.reset()
        }
    }).around(app)

    @Test
    fun start() {
        // The splash shows for 1.8 s; background work (API calls) runs on real threads meanwhile.
        repeat(START_STEPS) {
            AndroidHost.act(app.activity)
            app.mainClock.advanceTimeBy(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS / 2)
        }
        app.waitForIdle()

        println("---- screen ----")
        app.onAllNodes(
            SemanticsMatcher("has text") {
                SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
            },
            useUnmergedTree = true
        ).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        }
        println("----------------")

        val window = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target", "start.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    private companion object {
        const val START_STEPS = 40
        const val STEP_MS = 100L
    }
}
