/*
 * Robolectric tests that act as the Dart side for MainActivity's alarm channel and the boot
 * receiver, sending calls on the stub messenger and checking alarms, notifications, prefs, started
 * activities and the player. Each call returns the answers the handler gave: an empty list means
 * no answer yet, and "notImplemented" marks an unhandled method. The alarm URI is registered with
 * ShadowMediaPlayer so that MediaPlayer.create can build a player for it.
 */
package com.mipastillero.mi_pastillero

import android.app.*
import android.content.BroadcastReceiver.PendingResult
import android.content.Intent
import android.content.pm.PackageManager
import android.media.*
import android.os.Looper
import app.alarm.AlarmTaskHandler
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import sound.AlarmSoundHolder

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
    private val notifications = activity.getSystemService(NotificationManager::class.java)!!
    private val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).also {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, it), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    private fun call(method: String, arguments: Map<String, Any>? = null, on: MainActivity = activity) =
            on.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, method, arguments)

    private fun schedule(id: Int, at: Long) = call("scheduleAlarm", mapOf("schedule_id" to id, "trigger_at" to at))

    /**
     * Returns the started activity's action and its data, or the APP_PACKAGE extra when there is
     * no data, so either settings screen can be matched.
     */
    private fun settingsOpened() = shadowOf(activity).nextStartedActivity.run { listOf(action, dataString ?: getStringExtra("android.provider.extra.APP_PACKAGE")) }

    @Test
    fun scheduledAlarmFiresWithNotificationSoundAndStoredData() {
        assertEquals(listOf(true), schedule(7, 5_000_000_000L))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, 5_000_000_000L), listOf(alarm.getType(), alarm.triggerAtMs))
        alarms.fireAlarm(alarm)
        // Idling runs the broadcast, so the notification is posted and the sound has started.
        shadowOf(Looper.getMainLooper()).idle()
        val opens = shadowOf(notifications.activeNotifications.single { it.id == 7 }.notification.fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertTrue(AlarmSoundHolder.player!!.isPlaying && AlarmSoundHolder.player!!.isLooping)
        val stored = call("getAlarmData").single() as Map<*, *>
        assertEquals(listOf(7, 5_000_000_000L, "Paciente"), listOf(stored["schedule_id"], stored["trigger_at"], stored["patient_name"]))
        // Delivering the intent again through onNewIntent must give the same data, apart from the
        // null extras that the receiver never stored.
        controller.newIntent(opens)
        assertEquals(stored, (call("getAlarmData").single() as Map<*, *>).filterValues { it != null })
    }

    @Test
    fun cancelAlarmRemovesOnlyThatAlarm() {
        schedule(1, 1000L)
        schedule(2, 2000L)
        assertEquals(listOf(true), call("cancelAlarm", mapOf("schedule_id" to 1)))
        // Only the 2000 ms alarm remains, so cancelling id 1 left id 2 alone even though both
        // share the same receiver and action.
        assertEquals(listOf(2000L), alarms.scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun notificationPermissionIsCheckedRequestedAndItsSettingsOpened() {
        assertEquals(listOf(false), call("checkNotificationPermission"))
        val request = call("requestNotificationPermission")
        // No answer yet, because the result waits for onRequestPermissionsResult.
        assertEquals(listOf<Any>(), request)
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        // Invoked by hand, since Robolectric does not call it after a permission request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The held request list has now received its late true, and a fresh check also gives true.
        assertEquals(listOf(true, true), request + call("checkNotificationPermission"))
        call("openNotificationSettings")
        assertEquals(listOf("android.settings.APP_NOTIFICATION_SETTINGS", activity.packageName), settingsOpened())
    }

    @Test
    fun fullScreenIntentPermissionIsCheckedAndItsSettingsOpened() {
        assertEquals(listOf(notifications.canUseFullScreenIntent()), call("checkFullScreenIntentPermission"))
        call("openFullScreenIntentSettings")
        assertEquals(listOf("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", "package:" + activity.packageName), settingsOpened())
    }

    @Test
    fun getAlarmDataGivesTheStoredAlarmThenTheOpeningIntentOnce() {
        val opened = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("schedule_id", 3)).setup().get()
        opened.getSharedPreferences("AlarmPrefs", 0).edit().putBoolean("has_pending_alarms", true).putInt("schedule_id", 9).apply()
        // Expected order: the stored alarm 9, then the opening intent's alarm 3, then null, so
        // each source is given once.
        assertEquals(listOf(mapOf("schedule_id" to 9), mapOf("schedule_id" to 3), null), List(3) { call("getAlarmData", on = opened).single() })
    }

    @Test
    fun dismissNotificationRemovesThatNotification() {
        // Posted under id 4, so dismissing schedule id 4 must cancel it.
        notifications.notify(4, Notification())
        assertEquals(listOf(true), call("dismissNotification", mapOf("schedule_id" to 4)))
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test
    fun stopAlarmSoundStopsAndReleasesThePlayer() {
        AlarmSoundHolder.player = MediaPlayer.create(activity, sound).apply { start() }
        val player = shadowOf(AlarmSoundHolder.player)
        // A second stop, with no player left, still answers true.
        assertEquals(listOf(true, true), call("stopAlarmSound") + call("stopAlarmSound"))
        // The shadow was taken before the stop, so its END state can be checked after the holder
        // was cleared.
        assertEquals(listOf(ShadowMediaPlayer.State.END, null), listOf(player.state, AlarmSoundHolder.player))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(listOf("notImplemented"), call("snooze"))
    }

    @Test
    fun bootRunsTheHeadlessEntrypointUntilBootFinished() {
        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val dart = DartExecutor.started!!
        assertEquals("bootMain", dart.entrypoint!!.dartEntrypointFunctionName)
        val handler = dart.binaryMessenger.handlers[BootReceiver.CHANNEL] as AlarmTaskHandler
        // The handler's payload is read as the goAsync PendingResult, and its shadow future
        // completes when finish is called.
        val broadcast = Shadow.extract<ShadowBroadcastPendingResult>(handler.payload as PendingResult).future
        assertEquals(listOf("notImplemented"), dart.binaryMessenger.send(BootReceiver.CHANNEL, "scheduleAlarm"))
        assertFalse(broadcast.isDone)
        assertEquals(listOf(true), dart.binaryMessenger.send(BootReceiver.CHANNEL, "bootFinished"))
        assertTrue(broadcast.isDone)
        // The second bootFinished gets notImplemented because the engine's handlers are gone.
        assertEquals(listOf("notImplemented"), dart.binaryMessenger.send(BootReceiver.CHANNEL, "bootFinished"))
    }
}
