// Stand-in for Flutter's method channel API (not served here). The messenger keeps each channel's handler,
// so a caller can deliver method calls as the Dart side would, and records what native code sends to Dart.
package io.flutter.plugin.common

/**
 * A class that keeps handlers and sent calls, whereas Flutter's BinaryMessenger is an interface
 * for passing binary messages.
 */
class BinaryMessenger {
    val handlers = LinkedHashMap<String, MethodChannel.MethodCallHandler?>()
    val sent = ArrayList<Triple<String, String, Any?>>()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // A null handler stays in the map as a null value, whereas Flutter unregisters the
        // channel.
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // The call is only recorded and never delivered, unlike Flutter, which encodes it and
        // sends it to Dart.
        messenger.sent.add(Triple(name, method, arguments))
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
