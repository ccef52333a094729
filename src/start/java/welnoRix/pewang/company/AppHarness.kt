/*
 * Support code for running the whole app under Robolectric. JUnit rules reset process-wide state
 * and prepare servers and a Bluetooth printer before MainActivity launches. Helpers on the compose
 * rule wait for, tap, read and capture the screen. Tests chain the rules outermost-first as
 * environment, cashier, printer, then activity, so the session is cleared before a cashier is set.
 * PairedPrinter and ReconnectingBluetoothDevice meet through the static onSocket hook, which feeds
 * each new socket's output into that rule's buffer.
 */
package welnoRix.pewang.company

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.ConfirmAppServer
import stubs.IntegrationsServer
import stubs.StoreServer
import welnoRix.pewang.company.data.local.SessionStore
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.ui.CartHolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * What the app needs around it here: the stand-in servers from stubs/ on this machine (the seeded
 * store settings and the string resources point the app at them) and WorkManager in its test mode,
 * so sync work runs when a test says. Started before the activity launches.
 */
class AppEnvironment(private val withServers: Boolean = true) : ExternalResource() {
    // These stay null until before() starts the servers, and stay null when withServers is false;
    // tests reach them with !!.
    var store: StoreServer? = null
    var integrations: IntegrationsServer? = null
    var confirmApp: ConfirmAppServer? = null

    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // The session and held-order stores, the database and the shared cart are one per process
        // and outlive a test: each test starts with no cashier, no cached data and an empty cart.
        val app = ApplicationProvider.getApplicationContext<HazmyPosApp>()
        // The storage calls run on the IO dispatcher and runBlocking waits for all of them, so the
        // activity never starts with leftovers from an earlier test.
        runBlocking(Dispatchers.IO) {
            SessionStore(app).clear()
            app.container.printer.disconnect()
            app.container.database.clearAllTables()
            // Reads the held-order list once and removes each entry by its id, leaving the store
            // empty.
            app.container.heldOrdersStore.run { heldOrdersFlow.first().forEach { remove(it.id) } }
        }
        CartHolder.cart.value = CartState()
        CartHolder.lastSale = null
        CartHolder.lastSyncedOnline = true
        CartHolder.lastSyncError = null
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

/** A cashier kept from before, as signing in leaves it; set after [AppEnvironment] cleared the session. */
class SignedIn(private val id: String, private val name: String, private val role: String = "cashier") : ExternalResource() {
    /**
     * Blocks until the cashier is stored, so the activity launched afterwards starts signed in.
     */
    override fun before() = runBlocking {
        SessionStore(ApplicationProvider.getApplicationContext()).setActiveCashier(id, name, role)
    }
}

/**
 * The Bluetooth thermal printer's stand-in (Robolectric's shadows), set up before the activity
 * launches: Bluetooth on, a bonded device named like a printer (and a headset), and every byte the
 * app writes to the printer's sockets kept. With [remembered] the app may connect and was connected
 * to it before (so a print reconnects by itself); without, BLUETOOTH_CONNECT is not granted yet.
 */
class PairedPrinter(private val remembered: Boolean = true) : ExternalResource() {
    val name = "XP-58 Printer"
    /**
     * Reader threads write to this stream and printed reads it; both lock on the stream itself.
     */
    private val bytes = ByteArrayOutputStream()

    /** What the app printed so far, one char per byte. */
    val printed: String get() = synchronized(bytes) { bytes.toString(Charsets.ISO_8859_1.name()) }

    override fun before(): Unit = runBlocking {
        val app = ApplicationProvider.getApplicationContext<HazmyPosApp>()
        val perms = arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
        // Permissions are granted first so the setup below may use the adapter and connect;
        // without remembered they are taken back at the end.
        shadowOf(app).grantPermissions(*perms)
        val printer = app.container.printer
        // The printer object is one per process, so any connection left by an earlier test is
        // dropped first.
        printer.disconnect()
        printer.setAutoCut(true)
        val adapter = printer.adapter()!!
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName(name) }
        val headset = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("Headset") }
        shadowOf(adapter).setBondedDevices(setOf(headset, device))
        if (remembered) {
            // check throws with this message when connect returns false, failing before the
            // activity starts. The socket hook is installed only after this step, so bytes from
            // this first connection are not kept.
            check(printer.connect(device)) { "printer stand-in did not connect" }
            printer.disconnect()
        }
        // Each connection after this gets a new socket; a reader keeps what is written to it.
        ReconnectingBluetoothDevice.onSocket = { socket ->
            val sink = shadowOf(socket).outputStreamSink
            thread(isDaemon = true) {
                // Reads in 4096-byte chunks until read returns -1 at end of stream. runCatching
                // ends the thread quietly if reading fails, for example when the socket closes.
                val buf = ByteArray(4096)
                runCatching {
                    var n = sink.read(buf)
                    while (n >= 0) {
                        synchronized(bytes) { bytes.write(buf, 0, n) }
                        n = sink.read(buf)
                    }
                }
            }
        }
        if (!remembered) shadowOf(app).denyPermissions(*perms)
    }

    override fun after() {
        // Clears the shared hook so sockets opened in later tests are not read into this rule's
        // buffer.
        ReconnectingBluetoothDevice.onSocket = null
    }
}

/**
 * Robolectric's Bluetooth device shadow hands every connection one shared socket, which can't open
 * again once closed; a printer takes a new connection after the last one closed, so each socket
 * asked for here is new (registered in robolectric.properties).
 */
@Implements(BluetoothDevice::class)
class ReconnectingBluetoothDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        // reset() comes first so the super call builds a new socket each time rather than handing
        // back the shared one.
        reset()
        // The hook sees the new socket before it is returned to the app, so the reader is attached
        // before the app holds the socket.
        return super.createRfcommSocketToServiceRecord(uuid).also { onSocket?.invoke(it) }
    }

    companion object {
        @Volatile
        var onSocket: ((BluetoothSocket) -> Unit)? = null
    }
}

/** Waits until [text] shows on screen. */
fun AppRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    // Matches substrings, so "Receipt" also matches "Receipt printed automatically"; waitUntil
    // throws once the timeout passes.
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Puts [product] in the cart on POS and completes the sale on Checkout with the quick tender [quickTender]. */
fun AppRule.checkout(product: String, quickTender: String) {
    waitForText(product)
    // Takes the first match, since a product name may show on more than one node.
    onAllNodesWithText(product)[0].performClick()
    onNodeWithText("Checkout").performClick()
    waitForText(quickTender)
    onNodeWithText(quickTender).performClick()
    // Only an enabled Complete sale button matches, so the tap fails if the chosen tender left it
    // disabled.
    onNode(hasText("Complete sale") and isEnabled()).performClick()
}

/** Every text on the screen, in layout order. */
fun AppRule.screenTexts(): List<String> {
    waitForIdle()
    val out = mutableListOf<String>()
    // Walks the unmerged tree depth-first, parent before children, collecting both plain and
    // editable text so the contents of fields are included.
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
    // The root view under android.R.id.content is drawn, and its laid-out size sets the bitmap's
    // size.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { root.draw(Canvas(bitmap)) }
    // Missing parent folders are made first; PNG is lossless, so the quality of 100 has no effect.
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
