/*
 * Callbacks that hand received bytes and transfer progress to callers.
 */
package listener

fun interface DataListener {
    fun onData(data: ByteArray)
}

/** A transfer's progress; negative when it failed. */
fun interface ProgressListener {
    fun onProgress(progress: Int)
}
