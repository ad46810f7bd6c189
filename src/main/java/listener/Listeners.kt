package listener

fun interface DataListener {
    fun onData(data: ByteArray)
}

/** Receives a transfer's progress; a negative value ends a failed one. */
fun interface ProgressListener {
    fun onProgress(progress: Int)
}
