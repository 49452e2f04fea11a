/*
 * Plays a recorded Dart side against the app, one JSON object per line. A line with host alarm
 * fires the next scheduled alarm. A line with host boot sends the boot broadcast and then
 * bootFinished. Any other line sends its method and arguments on the alarm channel and prints the
 * answers.
 */
package com.mipastillero.mi_pastillero

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start (see README): opens the manifest's launcher activity and plays the Dart side from -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<FlutterActivity>, launch).setup().get()
        // Blank lines are skipped. If the calls property is unset, File gets null and throws
        // NullPointerException.
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val json = JSONObject(line)
            when (json.optString("host")) {
                "alarm" -> shadowOf(app.getSystemService(AlarmManager::class.java)).run { fireAlarm(peekNextScheduledAlarm()!!) }
                "boot" -> {
                    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                    shadowOf(Looper.getMainLooper()).idle()
                    println("bootFinished -> " + DartExecutor.started!!.binaryMessenger.send(BootReceiver.CHANNEL, "bootFinished"))
                }
                else -> {
                    val arguments = json.optJSONObject("arguments")
                    val method = json.getString("method")
                    println(method + " -> " + activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL,
                            method, arguments?.keys()?.asSequence()?.associateWith { arguments.get(it) }))
                }
            }
            // Idling after every line runs posted work and broadcasts before the next line.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
