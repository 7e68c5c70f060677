/*
 * Plays one app session against the WelsaroBluetoothPrinter module on an enabled adapter with two
 * bonded printers and one unpaired device nearby. It calls each module function in turn and prints
 * every result and event. Discovery is simulated by broadcasting the intents that the module's
 * receiver listens for. The last step prints what the socket shadow received, so it can be
 * compared with the -Dtext input.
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
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's side, on a phone that Robolectric plays: `mvn -B test -Dtest=PrinterExample -Dtext=...`.
 * It loads the module as the host does, then calls each of its functions once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterSocket::class])
class PrinterExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // The user allows both permissions when the app asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Both devices are bonded and classic, so getPairedDevices lists both; mapOf keeps
        // insertion order, which puts the receipt printer at index 0.
        val paired = mapOf("00:11:22:33:44:01" to "Receipt printer", "00:11:22:33:44:02" to "Label printer")
            .map { (address, name) ->
                adapter.getRemoteDevice(address).also {
                    shadowOf(it).setName(name)
                    shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
                    shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
                }
            }
        shadowOf(adapter).setBondedDevices(paired.toSet())
        // This device is neither bonded nor given a type, so only discovery can report it.
        val nearby = adapter.getRemoteDevice("00:11:22:33:44:03").also { shadowOf(it).setName("Kitchen printer") }

        val host = ModuleHost(File("expo-module.config.json"), app)
        host.appContext.addListener { name, body -> println("event $name $body") }
        val printer = host.modules.getValue("WelsaroBluetoothPrinter")
        fun show(call: String, result: Any?) = println("$call -> $result")

        show("isAvailable()", printer.call("isAvailable"))
        show("isEnabled()", printer.call("isEnabled"))
        show("getPairedDevices()", printer.callAsync("getPairedDevices").await())
        show("startDiscovery()", printer.callAsync("startDiscovery").await())
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        // The second identical ACTION_FOUND shows whether one device is reported twice.
        repeat(2) { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby)) }
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // Broadcasts only queue on the main looper; idling delivers all three here, so their
        // events print after the startDiscovery line.
        shadowOf(Looper.getMainLooper()).idle()

        show("connect(${paired[0].address})", printer.callAsync("connect", paired[0].address).await())
        val text = System.getProperty("text") ?: "Hello, printer!"
        // toByteArray encodes as UTF-8, the charset the final println decodes with; NO_WRAP keeps
        // the Base64 free of line breaks.
        val data = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
        show("printBase64($data)", printer.callAsync("printBase64", data).await())
        show("disconnect()", printer.callAsync("disconnect").await())
        println("the printer received: ${ShadowPrinterSocket.received.toString(Charsets.UTF_8)}")
        host.destroy()
    }
}
