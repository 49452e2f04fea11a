/*
 * Handles an alarm broadcast: it copies the alarm extras into the AlarmPrefs preferences and flags
 * them pending, posts an alarm notification whose full-screen intent reopens MainActivity with the
 * same extras, and starts the default alarm sound looping. MainActivity.readAlarmData later reads
 * those prefs back, and the player stays in AlarmSoundHolder until something stops it.
 */
package com.mipastillero.mi_pastillero

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import sound.AlarmSoundHolder

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without a schedule_id extra are ignored, so nothing is stored or shown.
        val data = MainActivity.alarmData(intent) ?: return
        val editor = context.getSharedPreferences("AlarmPrefs", Context.MODE_PRIVATE).edit()
        for ((key, value) in data) {
            // Only Int, Long and String values are written, so null extras are skipped.
            when (value) {
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is String -> editor.putString(key, value)
            }
        }
        editor.putBoolean("has_pending_alarms", true).apply()

        // The schedule id is both the PendingIntent request code and the notification id, so a
        // later alarm with the same id replaces both.
        val scheduleId = data["schedule_id"] as Int
        val open = Intent(context, MainActivity::class.java).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val fullScreen = PendingIntent.getActivity(context, scheduleId, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        @Suppress("DEPRECATION")
        val builder = Notification.Builder(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("alarms", "Alarmas", NotificationManager.IMPORTANCE_HIGH))
            builder.setChannelId("alarms")
        }
        manager.notify(scheduleId, builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(data["med_name"] as String)
                .setContentText(data["dosage"] as String)
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(fullScreen, true)
                .build())

        AlarmSoundHolder.player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
            isLooping = true
            start()
        }
    }
}
