/*
 * Schedules one exact wake-up alarm per schedule id, which delivers a broadcast to AlarmReceiver
 * with all the alarm details as extras.
 */
package scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.mipastillero.mi_pastillero.AlarmReceiver
import java.io.Serializable

class AlarmScheduler(val context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun scheduleAlarm(scheduleId: Int, medicationId: Int, patientId: Int, patientName: String, triggerAt: Long,
            medName: String, dosage: String, instructions: String?, physicalDesc: String?, frequencyType: String?,
            intervalHours: Int?): Boolean {
        val intent = Intent(context, AlarmReceiver::class.java).setAction("com.mipastillero.ALARM_TRIGGER")
        val extras = mapOf("schedule_id" to scheduleId, "medication_id" to medicationId, "patient_id" to patientId,
                "patient_name" to patientName, "trigger_at" to triggerAt, "med_name" to medName, "dosage" to dosage,
                "instructions" to instructions, "physical_desc" to physicalDesc, "frequency_type" to frequencyType,
                "interval_hours" to intervalHours)
        for ((key, value) in extras) {
            // Every value is an Int, Long, String or null, all of which are Serializable. Null
            // values are still put, so the key exists with a null value that AlarmReceiver later
            // skips.
            intent.putExtra(key, value as Serializable?)
        }
        // The schedule id is the request code, so scheduling the same id again with
        // FLAG_UPDATE_CURRENT replaces that alarm instead of adding another, while different ids
        // coexist.
        val broadcast = PendingIntent.getBroadcast(context, scheduleId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Fires at the wall-clock time triggerAt, in milliseconds, even while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcast)
        return true
    }
}
