/*
 * Stand-in for Flutter's embedding (not served here). The messenger is where the Dart side stands:
 * callFromDart routes a call on a channel name to the handler registered under that name and hands
 * its reply back; each invokeMethod from native goes to dartListener. Messages are not encoded.
 */
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Hears (channel, call) for each event native sends to Dart. */
    var dartListener: ((String, MethodCall) -> Unit)? = null

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun callFromDart(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(call, reply)
    }

    fun sendToDart(channel: String, call: MethodCall) {
        dartListener?.invoke(channel, call)
    }
}
