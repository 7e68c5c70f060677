/*
 * Each socket that the code under test opens sets itself as last. Its connects and writes consult
 * companion fields shared by every instance. Tests read those fields after a call and must clear
 * them with reset() before the next test.
 */
package fi.welsaro.bluetoothprinter

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

/**
 * The printer at the far end of every RFCOMM socket: Robolectric's socket shadow, whose output
 * stream keeps each write that reaches it. With [failure] set, connects and writes fail with it.
 */
@Implements(BluetoothSocket::class)
class ShadowPrinterSocket : ShadowBluetoothSocket() {
    init {
        last = this
        // Overriding write bypasses PipedOutputStream's own, which throws on a pipe that was never
        // connected; OutputStream.write(ByteArray) also lands here.
        setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                // The failure is checked first, so a failed write records neither its length nor
                // its bytes.
                failure?.let { throw it }
                writes.add(len)
                received.write(b, off, len)
            }

            override fun flush() {}
        })
    }

    private var closed = false

    @Implementation
    override fun connect() {
        failure?.let { throw it }
        super.connect()
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    val isOpen: Boolean
        get() = !closed

    companion object {
        val writes: MutableList<Int> = Collections.synchronizedList(mutableListOf())
        val received = ByteArrayOutputStream()
        /**
         * Volatile, so a failure set on the test thread is seen by whichever thread writes.
         */
        @Volatile var failure: IOException? = null
        @Volatile var last: ShadowPrinterSocket? = null

        fun reset() {
            writes.clear()
            received.reset()
            failure = null
            last = null
        }
    }
}
