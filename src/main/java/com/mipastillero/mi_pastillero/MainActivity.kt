/*
 * Hosts the Flutter UI and answers its alarm channel through an AlarmTaskHandler that is given an
 * AlarmScheduler and this activity. Alarm extras from the launching intent or a new intent are
 * kept in pendingAlarmData. onRequestPermissionsResult answers whatever channel result is held in
 * permissionResult. The companion turns intent extras and stored prefs into plain maps for the
 * Dart side.
 */
package com.mipastillero.mi_pastillero

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import app.alarm.AlarmTaskHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import scheduling.AlarmScheduler

class MainActivity : FlutterActivity() {
    val notificationPermissionRequestCode = 1001
    var permissionResult: MethodChannel.Result? = null
    var pendingAlarmData: Map<String, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingAlarmData = alarmData(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent replaces earlier data, so only the latest opening alarm is held.
        pendingAlarmData = alarmData(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler(AlarmTaskHandler(0, AlarmScheduler(this), this))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == notificationPermissionRequestCode) {
            // If POST_NOTIFICATIONS was not among the asked permissions, index is -1, getOrNull
            // gives null, and the answer is false.
            val index = permissions.indexOf(Manifest.permission.POST_NOTIFICATIONS)
            permissionResult?.success(grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED)
            // Cleared so that a repeated callback answers no one a second time.
            permissionResult = null
        }
    }

    companion object {
        const val CHANNEL = "com.mipastillero/alarm"

        /** The alarm extras that AlarmScheduler set, or null. */
        @Suppress("DEPRECATION")
        fun alarmData(intent: Intent) =
                intent.extras?.takeIf { it.containsKey("schedule_id") }?.let { e -> e.keySet().associateWith { e.get(it) } }

        /**
         * Everything stored except the pending flag, copied into a new HashMap.
         */
        fun readAlarmData(prefs: SharedPreferences) = prefs.all.filterTo(HashMap()) { it.key != "has_pending_alarms" }
    }
}
