/*
 * Drives the plugin under Robolectric through a stub messenger that records every event the plugin
 * sends back. A stub printer on loopback answers TCP and UDP. A call returns a Reply whose value
 * is set on the main thread, so waitFor idles the main looper in 20 ms steps while background
 * threads work, and fails after 10 s. ZalvinoExample prints one session of calls and events.
 * ZalvinoPluginTest asserts the results for each transport, using Robolectric shadows for
 * Bluetooth and USB, a FIFO for serial, and the stub printer for TCP, firmware and UDP.
 */
package app.zalvino

import android.Manifest
import android.bluetooth.*
import android.hardware.usb.*
import android.os.Looper
import device.NetworkPrinter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import printer.UdpUtils
import java.io.File
import java.time.Duration
import java.util.UUID

/** The start: a short app session, printing each answer and event. */
@RunWith(RobolectricTestRunner::class)
open class ZalvinoExample {
    val events = java.util.Vector<Pair<String, Any?>>()
    /**
     * As the first NetworkPrinter, this one listens on loopback TCP 9100 and binds the UDP config
     * port.
     */
    val printer = NetworkPrinter(byteArrayOf(1, 2, 3, 4, 5, 6), "192.0.2.10", "255.255.255.0", "192.0.2.1", false)
    private val messenger = BinaryMessenger { method, arguments -> events += method to arguments }

    @Before
    fun attach() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ZalvinoPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(getApplication(), messenger))
        // Search and config datagrams go to loopback, where NetworkPrinter answers, instead of to
        // the broadcast address.
        UdpUtils.host = "127.0.0.1"
    }

    @After
    fun close() = printer.close()

    @Test
    fun session() {
        // The GBK bytes returned here feed the byteArray2String step below.
        val text = step("string2ByteArray", mapOf("data" to "打印", "charset" to "GBK"))
        for ((method, arguments) in listOf("getPlatformVersion" to null, "byteArray2String" to mapOf("bytes" to text, "charset" to "GBK"),
                "connectWithHost" to mapOf("host" to "127.0.0.1"), "readData" to 4, "writeCommandWithData" to "Hello".toByteArray(),
                "searchUDP" to null, "disconnect" to null)) step(method, arguments)
    }

    private fun step(method: String, arguments: Any?): Any? {
        val reply = call(method, arguments)
        // The extra 25 rounds of idling and 5 ms sleeps let late events, such as the TCP echo,
        // print under this step.
        repeat(25) { waitFor { true } }
        println("$method -> ${show(reply.value)}")
        events.forEach { println("  event ${it.first}: ${show(it.second)}") }
        events.clear()
        return reply.value
    }

    private fun show(value: Any?) = if (value is ByteArray) value.contentToString() else "$value"

    /**
     * One idle round after the call lets a reply posted to the main thread land before value is
     * read.
     */
    fun call(method: String, arguments: Any? = null) = messenger.call("zalvino", method, arguments).also { waitFor { true } }

    fun events(name: String) = events.filter { it.first == name }.map { it.second }

    /** Runs the main looper while background threads work. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        do {
            // This deadline fails the test instead of letting it hang when the condition never
            // holds.
            assertTrue(System.currentTimeMillis() < end)
            // idleFor advances Robolectric's main-looper clock and runs the tasks that become due,
            // while the sleep gives real threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (!condition())
    }
}

class ZalvinoPluginTest : ZalvinoExample() {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val gatts = mutableListOf<BluetoothGatt>()

    /**
     * The test waits for answered because the reply arrives on the main thread. The tests expect 0
     * from a working write and -2 after disconnect.
     */
    private fun write(data: String) = call("writeCommandWithData", data.toByteArray()).also { waitFor { it.answered } }.value

    /**
     * This waits until connectRet event number index exists and returns its result entry. The
     * tests expect 0 for opened, -1 for a refused host and -2 for a dropped link.
     */
    private fun result(index: Int) = waitFor { events("connectRet").size > index }.let { (events("connectRet")[index] as Map<*, *>)["result"] }

    /**
     * Joins every readDataRet payload in arrival order and reads them as one string.
     */
    private fun received() = String(events("readDataRet").fold(ByteArray(0)) { all, it -> all + it as ByteArray })

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /**
     * The checks rely on this returning the same classic socket the plugin connected with, until
     * ShadowBluetoothDevice.reset.
     */
    private fun socket(address: String) = shadowOf(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(null))

    /**
     * Every GATT connection to addr gets services ff00/ff03 and eee0/eee1, each characteristic
     * with a 2902 descriptor. Notification is allowed on all but refused. The connection is
     * reported at once, and gatts keeps every connection in order.
     */
    private fun ble(addr: String, refused: String = "") = shadowOf(adapter.getRemoteDevice(addr)).setGattConnectionInterceptor { gatt ->
        gatts += gatt
        for ((service, uuid) in listOf("ff00" to "ff03", "eee0" to "eee1")) {
            val characteristic = BluetoothGattCharacteristic(uuid(uuid), 8, 0).apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), 0)) }
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid(service), 0).apply { addCharacteristic(characteristic) })
            if (uuid != refused) shadowOf(gatt).allowCharacteristicNotification(characteristic)
        }
        shadowOf(gatt).notifyConnection(addr)
    }

    /**
     * Returns the last bytes written to the newest connection, then sends reply to it as an eee1
     * notification and idles once.
     */
    private fun written(reply: String) = gatts.last().let {
        val written = String(shadowOf(it).latestWrittenBytes)
        shadowOf(it).gattCallback.onCharacteristicChanged(it, it.getService(uuid("eee0")).getCharacteristic(uuid("eee1")), reply.toByteArray())
        waitFor { true }
        written
    }

    @Test
    fun simpleCalls() {
        assertEquals("Android 15", call("getPlatformVersion").value)
        val bytes = call("string2ByteArray", mapOf("data" to "你好", "charset" to "GBK")).value as ByteArray
        assertEquals("你好" to 4, call("byteArray2String", mapOf("bytes" to bytes, "charset" to "GBK")).value to bytes.size)
        assertSame(BinaryMessenger.NotImplemented, call("print").value)
        call("setConnectMethod", 1)
        call("connectWithHost", mapOf("host" to "127.0.0.2"))
        result(0)
        assertEquals(mapOf("result" to -1, "connectType" to 1), events("connectRet")[0])
    }

    @Test
    fun bluetoothAndAtCommand() {
        val address = "00:11:22:33:44:55"
        ble(address)
        call("connect", mapOf("address" to address))
        assertEquals(0, result(0))
        assertEquals(0, write("AB"))
        assertEquals("AB", String(socket(address).outputStreamSink.readNBytes(2)))
        // Feeding 67, which is "C", checks that bytes from the classic socket arrive as
        // readDataRet.
        socket(address).inputStreamFeeder.write(67)
        waitFor { received() == "C" }
        // The test expects the first AT command to be the one written, then after the OK reply a
        // second connectRet of 0. It also expects OK appended to the received data, and a single
        // GATT connection that is closed afterwards.
        call("writeATCommandWithData", "AT+X".toByteArray())
        call("writeATCommandWithData", "AT+Y".toByteArray())
        waitFor { gatts.isNotEmpty() }
        assertEquals("AT+X", written("OK"))
        ShadowBluetoothDevice.reset() // a new classic socket for the reopening
        assertEquals(0, result(1))
        assertEquals("COK" to 1, received() to gatts.size)
        assertFalse(shadowOf(gatts[0]).isConnected)
        // Closing the feeder ends the socket's input, which the test expects to come back as
        // result -2.
        socket(address).inputStreamFeeder.close()
        assertEquals(-2, result(2))
    }

    @Test
    fun bleByAddress() {
        val address = "00:11:22:33:44:88"
        val at = mapOf("data" to "AT".toByteArray())
        call("writeATCommandWithAddr", at + ("addr" to "bad"))
        // Refusing notification on either characteristic must leave that GATT connection closed.
        for (refused in listOf("ff03", "eee1")) {
            ble(address, refused)
            call("writeATCommandWithAddr", at + ("addr" to address))
            assertFalse(shadowOf(gatts.last()).isConnected)
        }
        // The interceptor from the loop still refuses eee1, so this upgrade fails at notify and
        // reports the -1 checked below.
        call("bleOtaUpgrade", mapOf("data" to ByteArray(9), "addr" to address))
        ble(address)
        call("writeATCommandWithAddr", mapOf("data" to "AT+Z".toByteArray(), "addr" to address))
        assertEquals("AT+Z", written("OK"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val image = "0123456789".repeat(5)
        call("bleOtaUpgrade", mapOf("data" to image.toByteArray(), "addr" to address))
        // Each written("ack") returns the packet waiting on the device and then acknowledges it,
        // so 50 bytes arrive in three writes.
        assertEquals(image, (1..3).joinToString("") { written("ack") })
        assertEquals(listOf(-1, 40, 80, 100), events("bleOtaUpgrade"))
        // Only the AT reply OK reaches readDataRet, because the OTA acknowledgements do not, and
        // no connectRet is sent.
        assertEquals("OK" to 0, received() to events("connectRet").size)
    }

    @Test
    fun tcpAndFirmware() {
        // With no connection and no file, the test expects -2 as the immediate answer.
        assertEquals(-2, call("posFirmwareUpdate", "/no/file").value)
        call("connectWithHost", mapOf("host" to "127.0.0.1"))
        // A pending read of 2 means the first readDataRet holds only "AB" of the echoed "ABC".
        call("readData", 2)
        assertEquals(0, write("ABC"))
        waitFor { received() == "ABC" }
        assertEquals(2, (events("readDataRet")[0] as ByteArray).size)
        val file = File.createTempFile("firmware", "").apply { deleteOnExit(); writeBytes(ByteArray(1300) { it.toByte() }) }
        assertEquals(0, call("posFirmwareUpdate", file.path).value)
        waitFor { 100 in events("posFirmwareUpdate") }
        call("posFirmwareUpdate", "/no/file")
        waitFor { events("posFirmwareUpdate").size == 5 }
        // 512, 1024 and 1300 of 1300 bytes give 39, 78 and 100, and the later missing file adds
        // -1.
        assertEquals(listOf(0, 39, 78, 100, -1), events("posFirmwareUpdate"))
        assertArrayEquals(file.readBytes(), printer.image)
        call("disconnect")
        assertEquals(-2, write("AB"))
    }

    @Test
    @Config(shadows = [OpenedUsb::class])
    fun usb() {
        // Endpoint 0x81 is IN and endpoint 1 is OUT, both bulk (type 2), so the connector finds
        // both on this one interface.
        val usbInterface = UsbInterface(0, 0, null, 7, 1, 2).apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 4, 0), UsbEndpoint(1, 2, 4, 0))) }
        val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
        val device = UsbDevice.Builder("/dev/usb/1", 1, 2, 7, 1, 2, null, null, "1", arrayOf(configuration), null, false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
        shadowOf(getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        call("connectUsb", (call("getUsbPaths").value as List<*>).single())
        assertEquals(0, result(0))
        assertEquals(0, write("AB"))
        // OpenedUsb keeps the connection the plugin opened, so the test can read what was sent and
        // feed incoming bytes.
        assertEquals("AB", String(shadowOf(OpenedUsb.connection).outgoingDataStream.readNBytes(2)))
        shadowOf(OpenedUsb.connection).writeIncomingData("WXYZ".toByteArray())
        waitFor { received() == "WXYZ" }
    }

    @Test
    fun serial() {
        assertTrue((call("getSerialPaths").value as List<*>).all { it != "/dev/tty" && File(it as String).exists() })
        val line = File.createTempFile("line", "").apply { delete(); deleteOnExit() }
        // A named pipe stands in for a serial line: the port opens it for reading and writing, so
        // whatever it writes comes back as input.
        ProcessBuilder("mkfifo", line.path).start().waitFor()
        call("connectSerial", line.path)
        assertEquals(0, write("AT"))
        waitFor { received() == "AT" }
        call("disconnect")
    }

    @Test
    fun searchAndIpConfig() = NetworkPrinter(byteArrayOf(-96, -79, -62, -45, -28, -11), "192.0.2.7", "255.255.0.0", "192.0.2.1", true, 0).use {
        val config = mapOf("ip" to "192.0.2.9", "mask" to "255.255.0.0", "gateway" to "192.0.2.1", "dhcp" to true, "deviceMac" to "01:02:03:04:05:06")
        // The MAC 01:02:03:04:05:06 matches the shared printer, so that printer takes the new
        // address, mask and DHCP setting.
        call("setIPConfig", config)
        // The expected set shows that a config with a three-part IP leaves the settings unchanged.
        call("setIPConfig", config + ("ip" to "10.0.0"))
        // The sleep lets both config datagrams be handled before the search asks for replies.
        Thread.sleep(300)
        call("searchUDP")
        waitFor { events("SearchUDPResult").size == 2 }
        assertEquals(setOf("192.0.2.7, A0:B1:C2:D3:E4:F5, 192.0.2.1, 255.255.0.0, true", "192.0.2.9, 01:02:03:04:05:06, 192.0.2.1, 255.255.0.0, true"),
                events("SearchUDPResult").map { (it as Map<*, *>).values.joinToString() }.toSet())
    }
}

/**
 * Records the last connection openDevice returned, so tests can reach its shadow.
 */
@Implements(UsbManager::class)
class OpenedUsb : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { connection = it }

    companion object {
        lateinit var connection: UsbDeviceConnection
    }
}
