/*
 * Holds the shared background pool and a main-thread executor, and builds Port objects over four
 * transports: USB bulk endpoints, Bluetooth RFCOMM, TCP and a serial device file. Each connector
 * turns its transport into a Link of receive, send and close, so Port treats them all alike. init
 * must run before any USB port is opened or USB devices are listed, because usbManager is
 * lateinit. The object also lists USB device names and serial device paths for the caller to pick
 * from.
 */
package printer

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.*
import android.hardware.usb.UsbConstants.*
import android.os.*
import java.io.*
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.*
import java.nio.file.StandardOpenOption.*
import java.util.UUID
import java.util.concurrent.*

object AppExecutors {
    private lateinit var usbManager: UsbManager

    val background = Executors.newCachedThreadPool()
    // Each task is posted to the main looper, so tasks run in posting order after the current
    // main-thread work.
    val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    fun init(context: Context) {
        usbManager = context.getSystemService(UsbManager::class.java)!!
    }

    fun createPort(type: Int): Port = when (type) {
        1 -> Port(::usbLink)
        2 -> Port {
            // The fixed UUID is the Serial Port Profile's, and connect blocks the calling
            // background thread until the socket is up or throws.
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(it).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                    .run { connect(); streams(inputStream, outputStream, this) }
        }
        // Only the host comes from the address, and the port is always 9100.
        3 -> Port { Socket(it, 9100).run { streams(getInputStream(), getOutputStream(), this) } }
        4 -> Port {
            // Writes use a second channel: a blocked read holds the first.
            val reading = FileChannel.open(File(it).toPath(), READ, WRITE)
            val writing = FileChannel.open(File(it).toPath(), WRITE)
            streams(Channels.newInputStream(reading), Channels.newOutputStream(writing), Closeable { reading.close(); writing.close() })
        }
        else -> error("no port type $type")
    }

    // A receive is a plain InputStream.read, so end of stream gives the -1 that ends Port's loop,
    // and every send is flushed at once.
    private fun streams(input: InputStream, output: OutputStream, closeable: Closeable): Link =
            Triple(input::read, { output.write(it); output.flush() }, closeable)

    private fun usbLink(name: String): Link {
        val device = usbManager.deviceList[name] ?: error("no USB device $name")
        val connection = usbManager.openDevice(device)
        fun bulk(usbInterface: UsbInterface, direction: Int) = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                .firstOrNull { it.type == USB_ENDPOINT_XFER_BULK && it.direction == direction }
        // The first interface with a bulk OUT endpoint is used, and it must also have a bulk IN
        // endpoint or the !! below throws.
        val usbInterface = (0 until device.interfaceCount).map(device::getInterface).first { bulk(it, USB_DIR_OUT) != null }
        val output = bulk(usbInterface, USB_DIR_OUT)
        val input = bulk(usbInterface, USB_DIR_IN)!!
        if (!connection.claimInterface(usbInterface, true)) error("can't claim $name")
        val request = UsbRequest().apply { initialize(connection, input) }
        return Triple({
            // A read asks for at most one packet of maxPacketSize bytes into the caller's array,
            // and the buffer's position after requestWait is taken as the byte count.
            val data = ByteBuffer.wrap(it, 0, input.maxPacketSize)
            if (request.queue(data) && connection.requestWait() != null) data.position() else -1
        }, {
            // A write fails unless every byte goes in a single bulk transfer within 5000 ms.
            if (connection.bulkTransfer(output, it, it.size, 5000) != it.size) error("bulk transfer failed")
        }, Closeable { request.close(); connection.close() })
    }

    fun usbDevices() = usbManager.deviceList.values.toList()

    fun toPaths(devices: List<UsbDevice>) = devices.map { it.deviceName }

    // Each /proc/tty/drivers line ending in "serial" has a node prefix in its second column, such
    // as /dev/ttyS. Every file in that folder whose path starts with the prefix, such as
    // /dev/ttyS0, is listed, sorted.
    fun serialPaths() = File("/proc/tty/drivers").readLines().filter { it.endsWith(" serial") }.map { it.split(Regex(" +"))[1] }
            .flatMap { node -> File(node).parentFile.listFiles().orEmpty().map { it.path }.filter { it.startsWith(node) } }.sorted()
}
