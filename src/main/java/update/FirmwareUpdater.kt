/*
 * Runs the whole transfer on the background pool in lock-step with the printer. Each send writes
 * through the port and then waits up to 5 s for a permit, which appendReceived releases when a
 * lone ACK byte arrives, so the caller must feed the port's incoming data to it. -1 means the file
 * could not be read. -2 means a failed write or a missing acknowledgement, and it stops the
 * transfer.
 */
package update

import listener.ProgressListener
import printer.AppExecutors
import printer.Port
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** Sends START, the image's length (4 bytes, big-endian), then the image in PACKET_SIZE packets, each acknowledged by ACK. */
class FirmwareUpdater(private val port: Port?, private val filePath: String,
                      private val listener: ProgressListener, private val onMainThread: Boolean) {
    private val acks = Semaphore(0)

    fun start() = AppExecutors.background.execute {
        val image = runCatching { File(filePath).readBytes() }.getOrElse { return@execute report(-1) }
        if (!send(START + ByteBuffer.allocate(4).putInt(image.size).array())) return@execute
        // 0 is reported only after the header has been acknowledged.
        report(0)
        for (offset in image.indices step PACKET_SIZE) {
            val end = minOf(offset + PACKET_SIZE, image.size)
            if (!send(image.copyOfRange(offset, end))) return@execute
            // For 1300 bytes the packets end at 512, 1024 and 1300, giving 39, 78 and 100.
            report(end * 100 / image.size)
        }
    }

    fun appendReceived(data: ByteArray) {
        // Any other data is ignored, including an ACK inside a longer chunk.
        if (data.size == 1 && data[0] == ACK) acks.release()
    }

    private fun send(data: ByteArray) = (port != null && port.write(data) > 0 && acks.tryAcquire(5, TimeUnit.SECONDS)).also { if (!it) report(-2) }

    private fun report(progress: Int) {
        if (onMainThread) AppExecutors.mainThread.execute { listener.onProgress(progress) } else listener.onProgress(progress)
    }

    companion object {
        const val PACKET_SIZE = 512
        const val ACK = 0xFE.toByte()
        val START = byteArrayOf(0x1F, 0x55, 0x50)
    }
}
