// Stand-in for the Flutter engine's messenger. Calls pass as MethodCall objects, not encoded
// bytes: the app's channels register their handlers here, the Dart side (the start example, the
// tests) sends calls to them, and the app's invokeMethod reaches the Dart-side listener if one is set.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener for calls the app makes: channel, method, arguments. */
    var dartListener: ((String, String, Any?) -> Unit)? = null

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call from the Dart side; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        // Runs the handler directly on the sender's thread. The Flutter engine decodes bytes and
        // runs handlers on the platform thread.
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    fun invokeOnDart(channel: String, method: String, arguments: Any?) {
        dartListener?.invoke(channel, method, arguments)
    }
}
