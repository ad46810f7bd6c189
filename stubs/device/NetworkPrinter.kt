// Stand-in for a network printer (a device, not rebuilt here), run in-process on 127.0.0.1: TCP
// port 9100 echoes what it receives and takes a firmware image as FirmwareUpdater sends it; the
// UDP config port, shared by a process's printers as on one LAN, answers UdpUtils' requests.
package device

import printer.UdpUtils
import update.FirmwareUpdater.Companion.ACK
import update.FirmwareUpdater.Companion.PACKET_SIZE
import update.FirmwareUpdater.Companion.START
import java.io.Closeable
import java.io.DataInputStream
import java.net.*
import java.nio.ByteBuffer

class NetworkPrinter(val mac: ByteArray, @Volatile var settings: ByteArray, tcpPort: Int = 9100) : Closeable {
    @Volatile var image = ByteArray(0)
    private val server = ServerSocket(tcpPort, 5, InetAddress.getLoopbackAddress())

    init {
        Thread { runCatching { while (true) server.accept().let { Thread { runCatching { serve(it) } }.start() } } }.start()
        synchronized(printers) {
            if (printers.isEmpty()) udp = DatagramSocket(UdpUtils.CONFIG_PORT, InetAddress.getLoopbackAddress()).also { Thread { answer(it) }.start() }
            printers += this
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val buffer = ByteArray(1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return socket.close()
            if (n != 7 || !buffer.copyOf(3).contentEquals(START)) socket.getOutputStream().write(buffer, 0, n)
            if (n != 7 || !buffer.copyOf(3).contentEquals(START)) continue
            val received = ByteArray(ByteBuffer.wrap(buffer, 3, 4).int)
            for (offset in -PACKET_SIZE until received.size step PACKET_SIZE) {
                if (offset >= 0) input.readFully(received, offset, minOf(PACKET_SIZE, received.size - offset))
                if (offset + PACKET_SIZE >= received.size) image = received
                socket.getOutputStream().write(ACK.toInt())
            }
        }
    }

    override fun close() = synchronized(printers) {
        server.close()
        printers -= this
        if (printers.isEmpty()) udp?.close()
    }

    companion object {
        private val printers = ArrayList<NetworkPrinter>()
        private var udp: DatagramSocket? = null

        /** Settings in UdpUtils' layout: IP, mask, gateway, DHCP. */
        fun settings(ip: String, mask: String, gateway: String, dhcp: Boolean) =
                listOf(ip, mask, gateway).flatMap { InetAddress.getByName(it).address.asList() }.toByteArray() + (if (dhcp) 1 else 0).toByte()

        private fun answer(socket: DatagramSocket) = runCatching {
            val d = ByteArray(64)
            while (true) {
                val packet = DatagramPacket(d, d.size).also { socket.receive(it) }
                for (printer in synchronized(printers) { printers.toList() }) {
                    val reply = UdpUtils.REPLY + printer.mac + printer.settings
                    if (d.copyOf(packet.length).contentEquals(UdpUtils.SEARCH)) socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                    if (packet.length == 23 && d.copyOf(10).contentEquals(UdpUtils.CONFIG + printer.mac)) printer.settings = d.copyOfRange(10, 23)
                }
            }
        }
    }
}
