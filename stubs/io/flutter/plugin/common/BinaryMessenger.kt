// Stand-in for Flutter's BinaryMessenger, which no registry here serves: it keeps each channel's
// handler, and send() hands it a call and a result as the Dart side would. No codec, no engine.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented, as Flutter's missing plugin does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
