// Stand-in for the Flutter engine's channel API (not served here): the messenger delivers calls, events go to onEvent.
package io.flutter.plugin.common

import android.os.Looper

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.handlers.put(name, handler)

    /**
     * Flutter's channel encodes the arguments and sends them to Dart, but this calls onEvent at
     * once on the caller's thread.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.onEvent(method, arguments)
}

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String) = (arguments as Map<*, *>?)?.get(key) as T?
}

class BinaryMessenger(val onEvent: (method: String, arguments: Any?) -> Unit) {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun call(channel: String, method: String, arguments: Any?) = Reply().also {
        handlers[channel]!!.onMethodCall(MethodCall(method, arguments), it)
    }

    class Reply : MethodChannel.Result {
        @Volatile var answered = false
        var value: Any? = null

        override fun success(result: Any?) {
            check(Looper.getMainLooper().isCurrentThread)
            value = result
            answered = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("error $errorCode")

        override fun notImplemented() = success(NotImplemented)
    }

    object NotImplemented
}
