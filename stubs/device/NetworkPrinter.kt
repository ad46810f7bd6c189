// Stand-in for network printers on 127.0.0.1: TCP 9100 echo and firmware, UDP search and IP config.
package device

import printer.UdpUtils.CONFIG
import printer.UdpUtils.CONFIG_PORT
import printer.UdpUtils.REPLY
import printer.UdpUtils.SEARCH
import update.FirmwareUpdater.Companion.ACK
import update.FirmwareUpdater.Companion.PACKET_SIZE
import update.FirmwareUpdater.Companion.START
import java.io.DataInputStream
import java.net.*
import java.nio.ByteBuffer

class NetworkPrinter(val mac: ByteArray, ip: String, mask: String, gateway: String, dhcp: Boolean, tcpPort: Int = 9100) : AutoCloseable {
    @Volatile var settings = listOf(ip, mask, gateway).flatMap { InetAddress.getByName(it).address.asList() }.toByteArray() + (if (dhcp) 1 else 0).toByte()
    @Volatile var image = ByteArray(0)
    private val server = ServerSocket(tcpPort, 5, InetAddress.getLoopbackAddress())

    init {
        Thread { runCatching { while (true) server.accept().let { Thread { runCatching { serve(it) } }.start() } } }.start()
        synchronized(printers) {
            if (printers.isEmpty()) udp = DatagramSocket(CONFIG_PORT, InetAddress.getLoopbackAddress()).also { Thread { answer(it) }.start() }
            printers += this
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val buffer = ByteArray(1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return socket.close()
            if (n != 7 || !buffer.copyOf(3).contentEquals(START)) {
                socket.getOutputStream().write(buffer, 0, n)
                continue
            }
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

        private fun answer(socket: DatagramSocket) = runCatching {
            val d = ByteArray(64)
            while (true) {
                val packet = DatagramPacket(d, d.size).also { socket.receive(it) }
                for (printer in synchronized(printers) { printers.toList() }) {
                    val reply = REPLY + printer.mac + printer.settings
                    if (d.copyOf(packet.length).contentEquals(SEARCH)) socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                    if (packet.length == 23 && d.copyOf(10).contentEquals(CONFIG + printer.mac)) printer.settings = d.copyOfRange(10, 23)
                }
            }
        }
    }
}
