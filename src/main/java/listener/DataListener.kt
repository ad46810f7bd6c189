package listener

/** Receives the bytes that arrive on a link. */
fun interface DataListener {
    fun onData(data: ByteArray)
}
