package printer

/** Receives a port's state: 1 opened, 2 the open failed, 4 an open link dropped. */
fun interface ConnectListener {
    fun onState(state: Int, message: String)
}
