package welnoRix.pewang.company

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import stubs.ConfirmAppServer
import stubs.IntegrationsServer
import stubs.StoreServer
import java.io.File

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * What the app needs around it here: the stand-in servers from stubs/ on this machine (the seeded
 * store settings and the string resources point the app at them) and WorkManager in its test mode,
 * so sync work runs when a test says. Started before the activity launches.
 */
class AppEnvironment(private val withServers: Boolean = true) : ExternalResource() {
    var store: StoreServer? = null
    var integrations: IntegrationsServer? = null
    var confirmApp: ConfirmAppServer? = null

    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        if (withServers) {
            store = StoreServer().start()
            integrations = IntegrationsServer().start()
            confirmApp = ConfirmAppServer().start()
        }
    }

    override fun after() {
        store?.stop()
        integrations?.stop()
        confirmApp?.stop()
    }
}

/** Waits until [text] shows on screen. */
fun AppRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Every text on the screen, in layout order. */
fun AppRule.screenTexts(): List<String> {
    waitForIdle()
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out.filter { it.isNotBlank() }
}

/** Draws the screen into a PNG (capturing the root with the test API times out under Robolectric). */
fun AppRule.saveScreen(path: String) {
    waitForIdle()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { root.draw(Canvas(bitmap)) }
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
