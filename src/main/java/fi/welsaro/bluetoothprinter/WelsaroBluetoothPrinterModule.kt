/*
 * Exposes Bluetooth Classic device listing, scanning, a single RFCOMM printer connection and raw
 * byte printing to JavaScript as an Expo module. A successful connect stores the socket, its
 * output stream and the address, and printBase64 decodes its input and writes it to that stream.
 * If a write fails, the connection is torn down and onConnectionLost is sent. A scan registers a
 * broadcast receiver that collects found devices and sends events, and cancelDiscoveryInternal
 * stops the scan and unregisters that receiver. OnDestroy runs both teardown helpers.
 */
package fi.welsaro.bluetoothprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bluetooth Classic -tulostimien SPP/RFCOMM-moduuli (Android).
 */
class WelsaroBluetoothPrinterModule : Module() {
    /**
     * Service record UUID passed to every RFCOMM socket this module creates.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Null while nothing is connected; it is assigned only after connect() on the new socket has
     * returned without an exception.
     */
    private var socket: BluetoothSocket? = null
    /**
     * Its presence is the only connection check printBase64 makes.
     */
    private var outputStream: OutputStream? = null
    private var connectedAddress: String? = null
    /**
     * Non-null while a scan receiver is registered, so a later cancel knows what to unregister.
     */
    private var discoveryReceiver: BroadcastReceiver? = null
    /**
     * Keyed by device address in insertion order, so each address is reported through
     * onDeviceFound at most once per scan; cleared when a new scan starts.
     */
    private val discoveredDevices = linkedMapOf<String, Map<String, Any>>()
    /**
     * Keeps the chunked writes of two concurrent print calls from interleaving on the stream.
     */
    private val printMutex = Mutex()
    /**
     * This mutex serialises connect and disconnect, which both replace the socket fields.
     */
    private val connectionMutex = Mutex()
    /**
     * Blocking socket connect and stream writes run here on the IO dispatcher.
     */
    private val moduleScope = CoroutineScope(Dispatchers.IO)

    /**
     * Looked up again on every access; null when there is no React context or no BluetoothManager
     * service.
     */
    private val adapter: BluetoothAdapter?
        get() {
            val ctx = appContext.reactContext ?: return null
            val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return manager?.adapter
        }

    override fun definition() = ModuleDefinition {
        Name("WelsaroBluetoothPrinter")

        Events("onDeviceFound", "onDiscoveryFinished", "onConnectionLost")

        // --- Tila ---

        Function("isAvailable") { adapter != null }

        // Also false when the device has no adapter at all.
        Function("isEnabled") { adapter?.isEnabled == true }

        // --- Laitteiden haku ---

        AsyncFunction("getPairedDevices") { promise: Promise ->
            try {
                // The permission is checked before the adapter is touched; on Android versions
                // below 12 the helper checks nothing.
                ensureConnectPermission()
                val a = adapter
                    ?: throw CodedException("BT_UNAVAILABLE", "Laitteessa ei ole Bluetooth-tukea")
                if (!a.isEnabled) {
                    throw CodedException("BT_DISABLED", "Bluetooth on pois päältä")
                }
                val paired = a.bondedDevices.map { mapDevice(it) }
                promise.resolve(paired)
            } catch (e: CodedException) {
                // A CodedException keeps its own code, so BT_UNAVAILABLE, BT_DISABLED and the
                // permission helpers' codes reach JavaScript unchanged.
                promise.reject(e.code ?: "ERROR", e.message ?: "Tuntematon virhe", e)
            } catch (e: SecurityException) {
                promise.reject("PERMISSION_DENIED", "Bluetooth-oikeudet puuttuvat", e)
            } catch (e: Exception) {
                promise.reject("ERROR", e.message ?: "Tuntematon virhe", e)
            }
        }

        AsyncFunction("startDiscovery") { promise: Promise ->
            try {
                // Scanning needs only BLUETOOTH_SCAN here, while the found devices are mapped
                // without a connect permission check.
                ensureScanPermission()
                val a = adapter
                    ?: throw CodedException("BT_UNAVAILABLE", "Laitteessa ei ole Bluetooth-tukea")
                if (!a.isEnabled) {
                    throw CodedException("BT_DISABLED", "Bluetooth on pois päältä")
                }
                startDiscoveryInternal(a)
                promise.resolve(null)
            } catch (e: CodedException) {
                promise.reject(e.code ?: "ERROR", e.message ?: "Tuntematon virhe", e)
            } catch (e: SecurityException) {
                promise.reject("PERMISSION_DENIED", "Bluetooth-oikeudet puuttuvat", e)
            } catch (e: Exception) {
                promise.reject("ERROR", e.message ?: "Tuntematon virhe", e)
            }
        }

        // Resolves even when no scan is running, because the helper ignores a missing receiver or
        // adapter.
        AsyncFunction("cancelDiscovery") { promise: Promise ->
            try {
                cancelDiscoveryInternal()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERROR", e.message ?: "Tuntematon virhe", e)
            }
        }

        // --- Yhteys ---

        AsyncFunction("connect") { address: String, promise: Promise ->
            moduleScope.launch {
                // The lock is held across the whole blocking connect, so a disconnect or a second
                // connect waits until this attempt succeeds or fails.
                connectionMutex.withLock {
                    try {
                        ensureConnectPermission()
                        val a = adapter
                            ?: throw CodedException("BT_UNAVAILABLE", "Laitteessa ei ole Bluetooth-tukea")
                        // An address that is not a valid Bluetooth address makes this throw
                        // IllegalArgumentException, which ends in the generic ERROR rejection.
                        val device = a.getRemoteDevice(address)
                        // Any earlier connection is closed first, so after a failed attempt the
                        // module is left with no connection.
                        disconnectInternal()
                        // Keskeytä mahdollinen discovery ennen yhdistämistä
                        if (a.isDiscovering) {
                            try { a.cancelDiscovery() } catch (_: SecurityException) {}
                        }
                        // The insecure variant opens the RFCOMM channel without requiring an
                        // authenticated link key.
                        val newSocket = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
                        try {
                            newSocket.connect()
                        } catch (e: IOException) {
                            // A socket that failed to connect is closed so it holds no resources.
                            try { newSocket.close() } catch (_: IOException) {}
                            throw e
                        }
                        // The fields change only after a successful connect, so printBase64 never
                        // sees a half-open socket.
                        socket = newSocket
                        outputStream = newSocket.outputStream
                        connectedAddress = address
                        promise.resolve(true)
                    } catch (e: CodedException) {
                        promise.reject(e.code ?: "ERROR", e.message ?: "Tuntematon virhe", e)
                    } catch (e: SecurityException) {
                        promise.reject("PERMISSION_DENIED", "Bluetooth-oikeudet puuttuvat", e)
                    } catch (e: IOException) {
                        // A failed socket connect ends here as CONNECT_FAILED, after the socket
                        // has been closed above.
                        promise.reject("CONNECT_FAILED", "Yhteys epäonnistui: ${e.message ?: "tuntematon"}", e)
                    } catch (e: Exception) {
                        promise.reject("ERROR", e.message ?: "Tuntematon virhe", e)
                    }
                }
            }
        }

        AsyncFunction("disconnect") { promise: Promise ->
            moduleScope.launch {
                // Waits for any connect in progress, then closes whatever is open; it resolves
                // even when nothing was connected.
                connectionMutex.withLock { disconnectInternal() }
                promise.resolve(null)
            }
        }

        Function("isConnected") {
            // Reads the field without a lock, so it reflects the socket as of the call.
            socket?.isConnected == true
        }

        Function("getConnectedAddress") { connectedAddress }

        // --- Tulostus ---

        AsyncFunction("printBase64") { base64Data: String, promise: Promise ->
            moduleScope.launch {
                // withLock releases the mutex before an exception leaves it, so the catch blocks
                // below run without holding printMutex.
                try {
                    printMutex.withLock {
                        val stream = outputStream
                            ?: throw CodedException("NOT_CONNECTED", "Tulostin ei ole yhdistetty")
                        // Malformed base64 throws IllegalArgumentException, which ends as a
                        // generic ERROR.
                        val bytes = Base64.decode(base64Data, Base64.NO_WRAP)
                        // Lähetetään 256 tavun paloissa, palojen välissä 20 ms tauko
                        var offset = 0
                        while (offset < bytes.size) {
                            // For example, 600 bytes go out as 256, 256 and 88 byte writes at
                            // offsets 0, 256 and 512.
                            val end = minOf(offset + 256, bytes.size)
                            stream.write(bytes, offset, end - offset)
                            stream.flush()
                            offset = end
                            // The pause runs only between chunks, so the 600 byte example sleeps
                            // twice and nothing follows the last write.
                            if (offset < bytes.size) Thread.sleep(20)
                        }
                    }
                    promise.resolve(null)
                } catch (e: CodedException) {
                    promise.reject(e.code ?: "ERROR", e.message ?: "Tuntematon virhe", e)
                } catch (e: IOException) {
                    // Kirjoitus epäonnistui: puretaan yhteys ja ilmoitetaan katkeamisesta
                    disconnectInternal()
                    // JavaScript learns of the lost link both through this event and through the
                    // rejected promise.
                    sendEvent("onConnectionLost", mapOf("reason" to (e.message ?: "Tulostus epäonnistui")))
                    promise.reject("PRINT_FAILED", "Tulostus epäonnistui: ${e.message ?: "tuntematon"}", e)
                } catch (e: Exception) {
                    promise.reject("ERROR", e.message ?: "Tuntematon virhe", e)
                }
            }
        }

        // Stops any scan and unregisters its receiver before the socket is closed, so nothing
        // stays registered or open after the module goes away.
        OnDestroy {
            cancelDiscoveryInternal()
            disconnectInternal()
        }
    }

    // --- Sisäiset apurit ---

    private fun mapDevice(device: BluetoothDevice): Map<String, Any> {
        // Reading the name can throw without the connect permission; the fallback label is used
        // then and when the name is null.
        val name = try { device.name } catch (_: SecurityException) { null }
        return mapOf(
            "name" to (name ?: "Tuntematon"),
            "address" to device.address,
            "type" to deviceTypeName(device),
            "bonded" to (device.bondState == BluetoothDevice.BOND_BONDED)
        )
    }

    private fun deviceTypeName(device: BluetoothDevice): String {
        return try {
            // Any type constant other than these three, including the unknown one, maps to
            // "unknown", as does a SecurityException.
            when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
                BluetoothDevice.DEVICE_TYPE_LE -> "le"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
                else -> "unknown"
            }
        } catch (_: SecurityException) {
            "unknown"
        }
    }

    private fun ensureScanPermission() {
        // These runtime permissions exist only from Android 12; on older versions the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val ctx = appContext.reactContext
                ?: throw CodedException("NO_CONTEXT", "Sovelluksen konteksti puuttuu")
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) {
                throw CodedException("PERMISSION_DENIED", "BLUETOOTH_SCAN-oikeus puuttuu")
            }
        }
    }

    private fun ensureConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val ctx = appContext.reactContext
                ?: throw CodedException("NO_CONTEXT", "Sovelluksen konteksti puuttuu")
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                throw CodedException("PERMISSION_DENIED", "BLUETOOTH_CONNECT-oikeus puuttuu")
            }
        }
    }

    private fun startDiscoveryInternal(a: BluetoothAdapter) {
        // Without a context the scan silently does nothing, and the caller still resolves.
        val ctx = appContext.reactContext ?: return
        // Ends any earlier scan and its receiver so that only one receiver is registered at a
        // time.
        cancelDiscoveryInternal()
        discoveredDevices.clear()

        val receiver = object : BroadcastReceiver() {
            // A finish that arrives before this scan has started belongs to the scan cancelled
            // above, so it is ignored.
            private var started = false

            // Receives only the three actions added to the filter below.
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> started = true
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }
                        // Null devices and addresses already seen in this scan are skipped.
                        if (device != null && !discoveredDevices.containsKey(device.address)) {
                            val map = mapDevice(device)
                            discoveredDevices[device.address] = map
                            sendEvent("onDeviceFound", map)
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        if (!started) return
                        sendEvent("onDiscoveryFinished", mapOf("count" to discoveredDevices.size))
                        // The receiver unregisters itself once its own scan has finished, so no
                        // second onDiscoveryFinished is sent.
                        cancelDiscoveryInternal()
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // From Android 13 a dynamically registered receiver must state whether it is exported; it
        // takes system broadcasts either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+: vastaanotin rekisteröidään ei-exportattuna
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(receiver, filter)
        }
        // Stored before the scan starts so that the failure path below can unregister it.
        discoveryReceiver = receiver

        try {
            a.startDiscovery()
        } catch (e: SecurityException) {
            // Unregisters the receiver just added before the permission error reaches the caller.
            cancelDiscoveryInternal()
            throw e
        }
    }

    private fun cancelDiscoveryInternal() {
        // Errors while stopping the scan are swallowed so the receiver is still unregistered.
        adapter?.let {
            try {
                if (it.isDiscovering) {
                    it.cancelDiscovery()
                }
            } catch (_: SecurityException) {}
        }
        discoveryReceiver?.let { receiver ->
            appContext.reactContext?.let { ctx ->
                try {
                    ctx.unregisterReceiver(receiver)
                } catch (_: Exception) {
                    // Jo rekisteröity pois tai ei koskaan rekisteröity
                }
            }
        }
        // Cleared even when there was no context or unregistering failed, so the next cancel does
        // not retry the same receiver.
        discoveryReceiver = null
    }

    private fun disconnectInternal() {
        // Flush, stream close and socket close each sit in their own try, so one failing step does
        // not skip the rest; the fields are then cleared unconditionally.
        try { outputStream?.flush() } catch (_: Exception) {}
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        outputStream = null
        socket = null
        connectedAddress = null
    }
}
