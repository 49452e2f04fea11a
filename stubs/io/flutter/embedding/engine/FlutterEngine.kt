// Stand-in for Flutter's FlutterEngine: it runs no Dart; once destroyed, no channel answers.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    fun destroy() = dartExecutor.binaryMessenger.handlers.clear()
}
