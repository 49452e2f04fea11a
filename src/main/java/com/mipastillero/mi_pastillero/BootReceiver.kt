/*
 * Runs at boot. goAsync keeps the broadcast open while a new engine starts the bootMain
 * entrypoint, and an AlarmTaskHandler on the boot channel holds that engine and the pending
 * result.
 */
package com.mipastillero.mi_pastillero

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.alarm.AlarmTaskHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

/** After a reboot, runs the app's headless Dart entrypoint; its bootFinished call ends the engine. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without goAsync, the broadcast would count as finished as soon as onReceive returns.
        val pendingResult = goAsync()
        val engine = FlutterEngine(context)
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler(AlarmTaskHandler(3, engine, pendingResult))
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint("flutter_assets", "bootMain"))
    }

    companion object {
        const val CHANNEL = "com.mipastillero/boot"
    }
}
