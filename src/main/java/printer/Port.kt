/*
 * Runs a Link's read loop on the background pool and hands every event back on the main thread.
 * open connects and reports state 1 or 2. It then reads up to 1024 bytes at a time until close()
 * or a failed read, reports 4 and closes the link. Incoming bytes go first to a pending one-shot
 * read() request, cut to its length, and the rest to the data listener. write runs on the caller's
 * thread.
 */
package printer

import listener.DataListener
import java.io.Closeable

/** A port's state: 1 opened, 2 open failed, 4 link dropped. */
fun interface ConnectListener {
    fun onState(state: Int, message: String)
}

/** receive (-1 at the end), send, close */
typealias Link = Triple<(ByteArray) -> Int, (ByteArray) -> Unit, Closeable>

/** A link to a printer; after close() it reports nothing. */
class Port(private val connector: (String) -> Link) {
    @Volatile private var closed = false
    @Volatile private var link: Link? = null
    private var dataListener: DataListener? = null
    private var readLength = 0
    private var readListener: DataListener? = null

    fun open(address: String, listener: ConnectListener) {
        AppExecutors.background.submit {
            // An exception from the connector becomes state 2 carrying the exception's text, and
            // the task ends there.
            val link = runCatching { connector(address) }.getOrElse { return@submit post { listener.onState(2, "$it") } }
            this.link = link
            post { listener.onState(1, address) }
            val buffer = ByteArray(1024)
            while (!closed) {
                // A read that throws is treated like end of stream, so either one ends the loop.
                val length = runCatching { link.first(buffer) }.getOrDefault(-1)
                if (length < 0) break
                // A copy is posted because the next read reuses buffer before the main thread runs
                // deliver.
                val data = buffer.copyOf(length)
                if (length > 0) post { deliver(data) }
            }
            post { listener.onState(4, "link dropped") }
            // When the loop ends on its own, the link is closed here, since close() was never
            // called.
            runCatching { link.third.close() }
        }
    }

    fun setDataListener(listener: DataListener) {
        dataListener = listener
    }

    fun read(length: Int, listener: DataListener) {
        readLength = length
        readListener = listener
    }

    // Returns the byte count on success, or -1 when no link is open yet or the send throws.
    fun write(data: ByteArray) = if (runCatching { link!!.second(data) }.isSuccess) data.size else -1

    fun close() {
        closed = true
        runCatching { link?.third?.close() }
    }

    private fun deliver(data: ByteArray) {
        // With read(2) pending and "ABC" arriving, the reader gets "AB", the data listener gets
        // "C", and the request is cleared. With no pending read, all bytes go to the data
        // listener.
        val reader = readListener ?: return dataListener?.onData(data) ?: Unit
        readListener = null
        val length = minOf(readLength, data.size)
        reader.onData(data.copyOf(length))
        if (length < data.size) dataListener?.onData(data.copyOfRange(length, data.size))
    }

    // Queued actions are dropped once close() has run, even ones posted before it, so the state 4
    // report is dropped too.
    private fun post(action: () -> Unit) = AppExecutors.mainThread.execute { if (!closed) action() }
}
