/*
 * Tests the WelsaroBluetoothPrinter module end to end on Robolectric's Bluetooth shadows, one
 * behaviour per test. setUp clears the shared ShadowPrinterSocket state, enables the adapter and
 * grants both permissions. It then loads a fresh ModuleHost whose events go into this instance's
 * list. Each test changes the shadows, calls module functions by name, and checks results,
 * rejection codes, the exact event list and what the socket shadow recorded.
 */
package fi.welsaro.bluetoothprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterSocket::class])
class WelsaroBluetoothPrinterModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * JUnit builds a new instance per test, so each test starts with an empty list that it can
     * compare whole.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    private lateinit var host: ModuleHost
    private lateinit var printer: ModuleDefinitionData

    @Before
    fun setUp() {
        // The socket shadow keeps writes, received bytes, failure and last in static fields;
        // without this, a test would inherit the previous test's data and failure.
        ShadowPrinterSocket.reset()
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        host = ModuleHost(File("expo-module.config.json"), app)
        host.appContext.addListener { name, body -> events += name to body }
        printer = host.modules.getValue("WelsaroBluetoothPrinter")
    }

    /**
     * Waits on the promise. A rejection is rethrown from await as CodedException, and a promise
     * left unsettled past await's five-second default ends in a timeout exception instead.
     */
    private fun call(name: String, vararg args: Any?) = printer.callAsync(name, *args).await()

    private fun rejection(name: String, vararg args: Any?) =
        assertThrows(CodedException::class.java) { call(name, *args) }.code

    private fun device(address: String, name: String?, type: Int): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
        }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Robolectric queues broadcast delivery on the paused main looper; idling runs the
        // receivers now, so their events exist before the next call or assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun found(device: BluetoothDevice) =
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    @Test
    fun stateFollowsTheAdapter() {
        assertEquals(true, printer.call("isAvailable"))
        assertEquals(true, printer.call("isEnabled"))
        // The same module instance must now answer false, so the value cannot be fixed at load
        // time.
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, printer.call("isEnabled"))
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(false, printer.call("isAvailable"))
    }

    @Test
    fun pairedDevicesAreListedOnlyWhenEnabledAndPermitted() {
        val printerA = device("00:11:22:33:44:01", "Printer A", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(printerA).setBondState(BluetoothDevice.BOND_BONDED)
        val unnamed = device("00:11:22:33:44:02", null, BluetoothDevice.DEVICE_TYPE_DUAL)
        shadowOf(unnamed).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(printerA, unnamed))

        // Compared as sets because bonded-device order is not fixed. The expected maps show the
        // type names and the name used when a device has none.
        assertEquals(
            setOf(
                mapOf("name" to "Printer A", "address" to "00:11:22:33:44:01", "type" to "classic", "bonded" to true),
                mapOf("name" to "Tuntematon", "address" to "00:11:22:33:44:02", "type" to "dual", "bonded" to true)
            ),
            (call("getPairedDevices") as List<*>).toSet()
        )

        shadowOf(adapter).setEnabled(false)
        assertEquals("BT_DISABLED", rejection("getPairedDevices"))
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("PERMISSION_DENIED", rejection("getPairedDevices"))
    }

    @Test
    fun discoveryReportsEachDeviceOnceThenFinishes() {
        val scanned = device("00:11:22:33:44:03", "Scanner", BluetoothDevice.DEVICE_TYPE_LE)
        call("startDiscovery")
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        // A second scan cancels the first, whose finish then reaches the new scan's receiver.
        assertNull(call("startDiscovery"))
        // This finish arrives before the new scan's own STARTED, and the expected events hold no
        // onDiscoveryFinished for it, so it must produce nothing.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        found(scanned)
        // A repeat of the same address adds no second onDeviceFound, and the finish count stays 1.
        found(scanned)
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // This device arrives after the finish and must produce no event, since the list below
        // holds exactly two entries.
        found(device("00:11:22:33:44:04", "Late", BluetoothDevice.DEVICE_TYPE_CLASSIC))

        assertEquals(
            listOf(
                "onDeviceFound" to mapOf("name" to "Scanner", "address" to "00:11:22:33:44:03", "type" to "le", "bonded" to false),
                "onDiscoveryFinished" to mapOf("count" to 1)
            ),
            events
        )
    }

    @Test
    fun cancelDiscoveryStopsTheScanAndScanningNeedsPermission() {
        call("startDiscovery")
        assertTrue(adapter.isDiscovering)
        assertNull(call("cancelDiscovery"))
        assertFalse(adapter.isDiscovering)
        // No receiver for ACTION_FOUND remains, so cancelling also unregisters the discovery
        // receiver.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) })

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals("PERMISSION_DENIED", rejection("startDiscovery"))
    }

    @Test
    fun connectReportsTheLinkAndDisconnectClearsIt() {
        assertEquals(true, call("connect", "00:11:22:33:44:01"))
        assertEquals(true, printer.call("isConnected"))
        assertEquals("00:11:22:33:44:01", printer.call("getConnectedAddress"))

        assertNull(call("disconnect"))
        assertEquals(false, printer.call("isConnected"))
        assertNull(printer.call("getConnectedAddress"))
    }

    @Test
    fun failedConnectLeavesTheModuleDisconnected() {
        call("connect", "00:11:22:33:44:01")
        // last is set in each socket's init, so this holds the first link's socket before the
        // second connect creates another.
        val previous = ShadowPrinterSocket.last!!
        ShadowPrinterSocket.failure = IOException("Printer is off")

        assertEquals("CONNECT_FAILED", rejection("connect", "00:11:22:33:44:02"))
        // Both sockets end up closed: the old link is dropped by the new connect, and the failed
        // socket is not left open.
        assertFalse(previous.isOpen)
        assertFalse(ShadowPrinterSocket.last!!.isOpen)
        assertEquals(false, printer.call("isConnected"))
        assertNull(printer.call("getConnectedAddress"))
    }

    @Test
    fun printSendsTheDataIn256ByteChunks() {
        val data = ByteArray(600) { it.toByte() }
        call("connect", "00:11:22:33:44:01")

        assertNull(call("printBase64", Base64.encodeToString(data, Base64.NO_WRAP)))
        // 600 bytes split as 256 + 256 + 88, with one write each and the remainder in the last
        // chunk.
        assertEquals(listOf(256, 256, 88), ShadowPrinterSocket.writes)
        assertTrue(data.contentEquals(ShadowPrinterSocket.received.toByteArray()))
    }

    @Test
    fun printRejectsWithoutALinkOrWithMalformedData() {
        assertEquals("NOT_CONNECTED", rejection("printBase64", "SGVsbG8="))
        call("connect", "00:11:22:33:44:01")
        // The asterisk lies outside the Base64 alphabet, so this rejects with code ERROR and, as
        // the next line checks, nothing reaches the socket.
        assertEquals("ERROR", rejection("printBase64", "not*base64"))
        assertTrue(ShadowPrinterSocket.writes.isEmpty())
    }

    @Test
    fun failedWriteDropsTheLinkAndReportsIt() {
        call("connect", "00:11:22:33:44:01")
        ShadowPrinterSocket.failure = IOException("Broken pipe")

        assertEquals("PRINT_FAILED", rejection("printBase64", "SGVsbG8="))
        // The list holds exactly one onConnectionLost, whose reason is the IOException's message;
        // the earlier connect emitted nothing.
        assertEquals(listOf("onConnectionLost" to mapOf("reason" to "Broken pipe")), events)
        assertEquals(false, printer.call("isConnected"))
        assertFalse(ShadowPrinterSocket.last!!.isOpen)
    }

    @Test
    fun destroyUnregistersTheScanReceiverAndClosesTheSocket() {
        call("connect", "00:11:22:33:44:01")
        call("startDiscovery")

        // Runs the module's OnDestroy block, which must unregister the running scan's receiver and
        // close the open socket.
        host.destroy()
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) })
        assertFalse(ShadowPrinterSocket.last!!.isOpen)
    }
}
