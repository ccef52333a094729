/*
 * Keeps one Bluetooth RFCOMM connection to a printer, shared through the singleton from get.
 * connect opens a socket, keeps the socket and its output stream, saves the device address and
 * name, and publishes PrinterState; tryAutoReconnect later reads that saved address. Each print
 * method reads the auto-cut setting, has EscPos build the bytes and passes them to write, which
 * streams them in chunks and tears the connection down on an I/O error. The socket and output
 * fields are shared, and disconnectInternal always clears them together.
 */
package welnoRix.pewang.company.printing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.StoreConfig

private val Context.printerDataStore by preferencesDataStore(name = "hazmy_printer")

private val PREF_LAST_ADDRESS = stringPreferencesKey("last_printer_address")
private val PREF_LAST_NAME = stringPreferencesKey("last_printer_name")
private val PREF_AUTO_CUT = booleanPreferencesKey("auto_cut")

class BluetoothPrinterManager private constructor(private val appContext: Context) {

    // busy is true only while write is sending. lastError survives copy() until a successful
    // connect or print clears it.
    data class PrinterState(
        val connected: Boolean = false,
        val deviceName: String? = null,
        val address: String? = null,
        val lastError: String? = null,
        val busy: Boolean = false,
    )

    data class PrinterEntry(
        val name: String,
        val address: String,
        val isLikelyPrinter: Boolean,
    )

    private val _state = MutableStateFlow(PrinterState())
    val state: StateFlow<PrinterState> = _state.asStateFlow()

    @Volatile
    private var socket: BluetoothSocket? = null

    @Volatile
    private var output: OutputStream? = null

    // Service UUID passed to createRfcommSocketToServiceRecord when connecting.
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    // Auto-cut counts as on until a value has been saved.
    val autoCutFlow: Flow<Boolean> = appContext.printerDataStore.data.map { prefs -> prefs[PREF_AUTO_CUT] ?: true }

    fun hasConnectPermission(): Boolean {
        // Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun adapter(): BluetoothAdapter? {
        val mgr = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    fun bondedPrinters(): List<PrinterEntry> {
        // Returns an empty list if the permission is missing, no adapter exists or Bluetooth is
        // off.
        if (!hasConnectPermission()) return emptyList()
        val ad = adapter() ?: return emptyList()
        if (!ad.isEnabled) return emptyList()
        val bonded = ad.bondedDevices ?: emptySet()
        // Sorts likely printers first, then by name, so "XP-58" comes before "Headset".
        return bonded
            .map { device ->
                val name = device.name ?: "(unnamed)"
                PrinterEntry(
                    name = name,
                    address = device.address,
                    isLikelyPrinter = looksLikePrinter(name),
                )
            }
            .sortedWith(compareByDescending<PrinterEntry> { it.isLikelyPrinter }.thenBy { it.name })
    }

    // Case-insensitive substring match against the fixed hints, so "MTP-II" matches via "mtp".
    private fun looksLikePrinter(name: String): Boolean {
        val lc = name.lowercase()
        return listOf("printer", "xprinter", "xp-", "mtp", "rpp", "thermal", "pos-", "blue", "rongta")
            .any { lc.contains(it) }
    }

    suspend fun rememberedAddress(): String? = appContext.printerDataStore.data.map { it[PREF_LAST_ADDRESS] }.first()

    suspend fun rememberedName(): String? = appContext.printerDataStore.data.map { it[PREF_LAST_NAME] }.first()

    suspend fun setAutoCut(enabled: Boolean) {
        appContext.printerDataStore.edit { it[PREF_AUTO_CUT] = enabled }
    }

    /**
     * Tries to reconnect to the last remembered device while Bluetooth is on. Returns true if connected.
     */
    suspend fun tryAutoReconnect(): Boolean {
        if (!hasConnectPermission()) return false
        // Without a saved address from an earlier successful connect, there is nothing to
        // reconnect to.
        val addr = rememberedAddress() ?: return false
        val ad = adapter() ?: return false
        if (!ad.isEnabled) return false
        val device = try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address string,
            // which is treated as "not reconnected".
            ad.getRemoteDevice(addr)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return connect(device)
    }

    // Runs on the IO dispatcher because sock.connect() blocks until the link opens or fails.
    suspend fun connect(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        if (!hasConnectPermission()) {
            _state.value = _state.value.copy(lastError = "Bluetooth permission not granted")
            return@withContext false
        }
        // Closes any previous connection first, so at most one socket is ever held.
        disconnectInternal()
        // Stops any running device discovery before the connection attempt.
        adapter()?.cancelDiscovery()
        try {
            val sock = device.createRfcommSocketToServiceRecord(sppUuid)
            sock.connect()
            socket = sock
            output = sock.outputStream
            // The device is saved only after connect() succeeds, so a failed attempt keeps the
            // previous remembered printer.
            appContext.printerDataStore.edit {
                it[PREF_LAST_ADDRESS] = device.address
                it[PREF_LAST_NAME] = device.name ?: ""
            }
            // Replaces the whole state, which clears lastError and busy from earlier attempts.
            _state.value = PrinterState(
                connected = true,
                deviceName = device.name,
                address = device.address,
            )
            true
        } catch (e: IOException) {
            // Drops the socket that failed to open, so isConnected stays false.
            disconnectInternal()
            _state.value = _state.value.copy(connected = false, lastError = e.message ?: "Could not open RFCOMM socket")
            false
        } catch (e: SecurityException) {
            disconnectInternal()
            _state.value = _state.value.copy(connected = false, lastError = "Missing BLUETOOTH_CONNECT permission")
            false
        }
    }

    // Both the socket's own flag and a stored output stream are required.
    fun isConnected(): Boolean = socket?.isConnected == true && output != null

    suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            disconnectInternal()
            _state.value = _state.value.copy(connected = false)
        }
    }

    // Each step has its own try, so a failing flush or close still lets the later steps run, and
    // both fields end up null either way.
    private fun disconnectInternal() {
        try {
            output?.flush()
        } catch (e: IOException) {
        }
        try {
            output?.close()
        } catch (e: IOException) {
        }
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        output = null
        socket = null
    }

    suspend fun printReceipt(sale: Sale, config: StoreConfig): Result<Unit> {
        // Auto-cut is read fresh from DataStore for each print, so a change applies to the next
        // job.
        val autoCut = autoCutFlow.first()
        val bytes = EscPos.buildReceipt(sale, config, autoCut)
        return write(bytes)
    }

    suspend fun printTest(storeName: String): Result<Unit> {
        val autoCut = autoCutFlow.first()
        val bytes = EscPos.buildTest(storeName, autoCut)
        return write(bytes)
    }

    suspend fun printPriceLabels(
        labels: List<PriceLabelPrintItem>,
        config: StoreConfig,
        storeName: String,
    ): Result<Unit> {
        // An empty selection fails before the connection is checked or any bytes are built.
        if (labels.isEmpty()) return Result.failure(IllegalArgumentException("No labels selected"))
        val autoCut = autoCutFlow.first()
        val bytes = EscPos.buildPriceLabels(labels, config, storeName, autoCut)
        return write(bytes)
    }

    private suspend fun write(bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        val out = output
        // The output is captured first, so a concurrent disconnect cannot null it partway through
        // the loop.
        if (!isConnected() || out == null) {
            return@withContext Result.failure(IllegalStateException("Printer is not connected"))
        }
        _state.value = _state.value.copy(busy = true)
        try {
            // Sends 180 bytes at a time, flushing and pausing 8 ms after each chunk. For example,
            // 400 bytes go as 180, 180 and 40.
            val chunk = 180
            var i = 0
            while (i < bytes.size) {
                val end = minOf(i + chunk, bytes.size)
                out.write(bytes, i, end - i)
                out.flush()
                Thread.sleep(8)
                i = end
            }
            _state.value = _state.value.copy(busy = false, lastError = null)
            Result.success(Unit)
        } catch (e: IOException) {
            // An I/O error marks the printer disconnected and closes the socket, so the next print
            // fails until connect runs again.
            _state.value = _state.value.copy(busy = false, connected = false, lastError = e.message ?: "Print failed")
            disconnectInternal()
            Result.failure(e)
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: BluetoothPrinterManager? = null

        /**
         * Double-checked locking creates one instance. It keeps only the application context, so
         * the instance outlives no Activity.
         */
        fun get(context: Context): BluetoothPrinterManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BluetoothPrinterManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}
