/*
 * Sends datagrams to the config port on the background pool: a search that collects replies, and a
 * one-way IP configuration. Each call opens a fresh socket and sends one packet to host. A search
 * then keeps receiving on that same socket, so replies sent back to its port arrive there. Errors
 * are only logged, including the receive timeout that ends every search.
 */
package printer

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * UDP on CONFIG_PORT. A search is SEARCH; each printer replies REPLY, MAC (6 bytes), IP, mask,
 * gateway (4 bytes each), DHCP (1 on). An IP config is CONFIG and new settings in that layout.
 */
object UdpUtils {
    const val CONFIG_PORT = 9101
    val SEARCH = "ZSCH".toByteArray()
    val REPLY = "ZRPL".toByteArray()
    val CONFIG = "ZCFG".toByteArray()

    /** The LAN's broadcast unless a run sets it. */
    var host = "255.255.255.255"

    class Device(val host: String, val deviceMac: String, val mask: String, val gateway: String, val dhcp: Boolean)

    /** Replies go to callback on the main thread until 3 s pass without one. */
    fun search(callback: (Device) -> Unit) = send(SEARCH) { socket ->
        socket.soTimeout = 3000
        val d = ByteArray(64)
        while (true) {
            val packet = DatagramPacket(d, d.size).also { socket.receive(it) }
            // Only 23-byte replies count: 4 magic, 6 MAC, three 4-byte addresses and 1 DHCP byte.
            // Anything else is skipped.
            if (packet.length != 23 || !d.copyOf(4).contentEquals(REPLY)) continue
            // The offsets follow that layout: MAC at 4–9, IP at 10–13, mask at 14–17, gateway at
            // 18–21 and DHCP at 22.
            val device = Device(dotted(d, 10), d.copyOfRange(4, 10).joinToString(":") { "%02X".format(it) },
                    dotted(d, 14), dotted(d, 18), d[22] == 1.toByte())
            AppExecutors.mainThread.execute { callback(device) }
        }
    }

    fun setIpConfig(mac: ByteArray, ip: ByteArray, mask: ByteArray, gateway: ByteArray, dhcp: Boolean) =
            send(CONFIG + mac + ip + mask + gateway + (if (dhcp) 1 else 0).toByte()) {}

    private fun send(data: ByteArray, then: (DatagramSocket) -> Unit) = AppExecutors.background.execute {
        runCatching {
            DatagramSocket().use {
                it.broadcast = true
                it.send(DatagramPacket(data, data.size, InetAddress.getByName(host), CONFIG_PORT))
                then(it)
            }
        }.onFailure { Log.i("UdpUtils", "$it") }
    }

    /**
     * Each byte is masked to 0–255, so a byte of -64 prints as 192.
     */
    private fun dotted(data: ByteArray, offset: Int) = (offset until offset + 4).joinToString(".") { "${data[it].toInt() and 0xff}" }
}
