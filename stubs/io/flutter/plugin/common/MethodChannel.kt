// Stand-in for the Flutter engine's MethodChannel, MethodCall and BinaryMessenger (the engine is
// not served by any registry here): the messenger keeps each channel's handler, delivers the Dart
// side's calls to it and hands each event that a plugin sends to onEvent.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.handlers.put(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.onEvent(method, arguments)
}

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String) = (arguments as Map<*, *>)[key] as T?
}

class BinaryMessenger(val onEvent: (method: String, arguments: Any?) -> Unit) {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** Delivers a call from the Dart side; the Reply gets its answer. */
    fun call(channel: String, method: String, arguments: Any?) = Reply().also {
        handlers[channel]!!.onMethodCall(MethodCall(method, arguments), it)
    }

    class Reply : MethodChannel.Result {
        @Volatile var answered = false
        var value: Any? = null

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun notImplemented() = success(NotImplemented)
    }

    object NotImplemented
}
