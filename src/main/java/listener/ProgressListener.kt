package listener

/** Receives the progress of a transfer; a negative value ends a failed one. */
fun interface ProgressListener {
    fun onProgress(progress: Int)
}
