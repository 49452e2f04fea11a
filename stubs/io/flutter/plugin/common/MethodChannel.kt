// Stand-in for Flutter's platform channels: a call that the Dart side sends on a channel reaches the
// handler set for that channel, and the handler's answer comes back to the sender.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the Dart side sends: the answers come into the returned list when the handler gives them. */
    fun send(channel: String, method: String, arguments: Any? = null): List<Any?> {
        val answers = ArrayList<Any?>()
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun notImplemented() { answers.add("notImplemented") }
        }
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return answers
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(), which this stub lacks.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class MethodCall(val method: String?, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
