// Stand-in for Flutter's DartExecutor: it runs no Dart; it records the started entrypoint, so that the
// host (a test or the start) can play that Dart side on its messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
    var entrypoint: DartEntrypoint? = null

    /**
     * A repeat call overwrites here; Flutter's ignores one once running.
     */
    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        entrypoint = dartEntrypoint
        started = this
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    companion object {
        var started: DartExecutor? = null
    }
}
