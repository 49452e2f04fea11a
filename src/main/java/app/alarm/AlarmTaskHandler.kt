/*
 * Serves three roles chosen by the integer `kind`, with `target` and `payload` cast to different
 * types in each role, so a caller must pair `kind` with matching objects or a cast fails. As a
 * mapper, `apply` reads a batch of stored events from SQLite, tops it up with events of other
 * priorities, then loads their metadata rows in one query and rebuilds each event with them. As a
 * task, `execute` either deletes a set of events or marks entries invalid. As a Flutter
 * method-channel handler, kind 3 tears down a headless engine on "bootFinished", and every other
 * kind routes alarm, permission and notification calls to an `AlarmScheduler` and a
 * `MainActivity`.
 */
package app.alarm

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.mipastillero.mi_pastillero.AlarmReceiver
import com.mipastillero.mi_pastillero.MainActivity
import event.EventBuilder
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import metrics.DropReason
import permission.PermissionCompat
import persistence.EventStore
import persistence.Mapper
import persistence.MetadataEntry
import persistence.StoredEvent
import priority.EventPriority
import scheduling.AlarmScheduler
import sound.AlarmSoundHolder
import synchronization.Task
import transport.EventSpec

/**
 * `apply` never reads `kind`; `execute` treats 0 as delete and any other value as mark-invalid;
 * `onMethodCall` treats 3 as the boot path and any other value as the activity path.
 */
class AlarmTaskHandler(
        val kind: Int,
        val target: Any?,
        val payload: Any?
) : Mapper, Task, MethodChannel.MethodCallHandler {

    /**
     * Expects `target` to be an `EventStore`, `payload` an `EventSpec` and `input` an open
     * `SQLiteDatabase`. Each query asks for no more than the space still left under
     * `config.limit`.
     */
    override fun apply(input: Any?): Any? {
        val store = target as EventStore
        val spec = payload as EventSpec
        val db = input as SQLiteDatabase
        val config = store.queryConfig
        val events: ArrayList<StoredEvent> = store.queryEvents(db, spec, config.limit)
        // Fill the remaining batch space with events of the other priorities.
        for (priority in EventPriority.values()) {
            // The requested priority was already queried above, so it is skipped here. Example:
            // limit 50 and 30 first hits give `remaining` 20 for the next priority; if that query
            // returns 20, the next pass sees 0 and breaks.
            if (priority != spec.priority) {
                val remaining = config.limit - events.size
                if (remaining <= 0) {
                    break
                }
                // Only the priority differs from the original spec; backend name and extras are
                // copied across.
                val builder = EventSpec.builder()
                builder.setBackendName(spec.backendName)
                builder.priority = priority
                builder.extras = spec.extras
                events.addAll(store.queryEvents(db, builder.build(), remaining))
            }
        }
        val metadataById = HashMap<Long, MutableSet<MetadataEntry>>()
        // Ids are numeric, so they are joined straight into an `IN (...)` list, e.g. ids 4, 7, 9
        // give "event_id IN (4,7,9)".
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            selection.append(events[i].id)
            if (i < events.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        // Column order here fixes the indexes read below: 0 is the event id, 1 the name, 2 the
        // value.
        val cursor: Cursor = db.query("event_metadata", arrayOf("event_id", "name", "value"), selection.toString(),
                null, null, null, null)
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Rows are grouped into one set per event id, created the first time that id
                // appears.
                var entries = metadataById[eventId]
                if (entries == null) {
                    entries = HashSet()
                    metadataById[eventId] = entries
                }
                entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // Closing in `finally` releases the cursor even if reading a row throws.
            cursor.close()
        }
        // Rebuild each event that has stored metadata with that metadata attached.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val eventId = event.id
            // Events with no metadata rows are left exactly as queried.
            if (!metadataById.containsKey(eventId)) {
                continue
            }
            val eventBuilder: EventBuilder = event.record.toBuilder()
            for (entry in metadataById[eventId]!!) {
                eventBuilder.addMetadata(entry.name, entry.value)
            }
            // The rebuilt event keeps the original id and spec; only the record gains metadata.
            iterator.set(StoredEvent(eventId, event.spec, eventBuilder.build()))
        }
        return events
    }

    /**
     * Kind 0 expects an `EventTask` and an iterable of `StoredEvent`; it deletes those rows from
     * `events` with a single statement.
     */
    override fun execute(): Any? {
        when (this.kind) {
            0 -> {
                val eventTask = target as EventTask
                val ids = payload as Iterable<StoredEvent>
                // An empty batch is skipped, so no statement is compiled or run for it.
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.formatIds(ids)
                    eventTask.store.getDatabase().compileStatement(sql).execute()
                }
            }
            else -> {
                val eventTask = target as EventTask
                // The map pairs a string key with an `Int` id; each id is widened to `Long` and
                // passed with its key to `markInvalid`.
                val invalidIds = payload as HashMap<*, *>
                for (entry in invalidIds.entries) {
                    val id = (entry.value as Int).toLong()
                    val key = entry.key as String
                    eventTask.writer.markInvalid(id, DropReason.INVALID_PAYLOD, key)
                }
            }
        }

        // Both branches work only through side effects, so the result is always null.
        return null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            3 -> {
                val engine = target as FlutterEngine
                // The broadcast's `PendingResult` is held until the Dart side reports completion,
                // and `finish` is called only after the engine is destroyed.
                val pendingResult = payload as BroadcastReceiver.PendingResult
                if (call.method == "bootFinished") {
                    Log.d("BootReceiver", "Script Headless Dart finalizado. Autodestruyendo motor.")
                    engine.destroy()
                    pendingResult.finish()
                    result.success(true)
                } else {
                    result.notImplemented()
                }
            }
            else -> {
                val scheduler = target as AlarmScheduler
                val activity = payload as MainActivity
                val method = call.method
                if (method != null) {
                    when (method) {
                        "cancelAlarm" -> {
                            // A missing id becomes -1, which is still used as the request code
                            // below.
                            val scheduleId = call.argument<Int>("schedule_id") ?: -1
                            val context = scheduler.context
                            val intent = Intent(context, AlarmReceiver::class.java)
                            intent.action = "com.mipastillero.ALARM_TRIGGER"
                            // The intent is built with the same component, action and request code
                            // that identify the alarm's `PendingIntent`, so `cancel` only hits an
                            // alarm registered with matching values.
                            val broadcast = PendingIntent.getBroadcast(context, scheduleId, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            scheduler.alarmManager.cancel(broadcast)
                            result.success(true)
                            return
                        }
                        "checkFullScreenIntentPermission" -> {
                            // Below API 34 no check is made and the answer is always true.
                            var granted = true
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                val notificationManager =
                                        activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                granted = notificationManager.canUseFullScreenIntent()
                            }
                            result.success(granted)
                            return
                        }
                        "requestNotificationPermission" -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // On API 33 and above the call is not answered here; the result is
                                // stored on the activity for later completion after the request.
                                activity.permissionResult = result
                                PermissionCompat.requestPermissions(activity,
                                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                        activity.notificationPermissionRequestCode)
                                return
                            }
                            result.success(true)
                            return
                        }
                        "checkNotificationPermission" -> {
                            // True on versions before API 33, otherwise true only if
                            // POST_NOTIFICATIONS is granted.
                            result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                    || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            return
                        }
                        "getAlarmData" -> {
                            val prefs = activity.getSharedPreferences("AlarmPrefs", Context.MODE_PRIVATE)
                            // Data saved in "AlarmPrefs" takes precedence and the whole file is
                            // cleared after reading, so it is returned once; otherwise the
                            // activity's in-memory data is copied, cleared and returned; with
                            // neither, the result is null.
                            if (prefs.getBoolean("has_pending_alarms", false)) {
                                val data = MainActivity.readAlarmData(prefs)
                                prefs.edit().clear().apply()
                                result.success(data)
                                return
                            }
                            if (activity.pendingAlarmData != null) {
                                val data = HashMap(activity.pendingAlarmData!!)
                                activity.pendingAlarmData = null
                                result.success(data)
                                return
                            }
                            result.success(null)
                            return
                        }
                        "dismissNotification" -> {
                            val scheduleId = call.argument<Int>("schedule_id") ?: -1
                            val notificationManager =
                                    activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // The notification id used here is the schedule id, -1 if absent.
                            notificationManager.cancel(scheduleId)
                            result.success(true)
                            return
                        }
                        "openNotificationSettings" -> {
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            activity.startActivity(intent)
                            result.success(null)
                            return
                        }
                        "openFullScreenIntentSettings" -> {
                            // Below API 34 no screen is opened, yet the call still reports
                            // success.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                                intent.data = Uri.parse("package:" + activity.packageName)
                                activity.startActivity(intent)
                            }
                            result.success(null)
                            return
                        }
                        "stopAlarmSound" -> {
                            // The player is stopped only while playing but always released; any
                            // exception is printed and ignored.
                            try {
                                val player: MediaPlayer? = AlarmSoundHolder.player
                                if (player != null) {
                                    if (player.isPlaying) {
                                        player.stop()
                                    }
                                    player.release()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Cleared even after a failure so a released player is never reused.
                            AlarmSoundHolder.player = null
                            result.success(true)
                            return
                        }
                        "scheduleAlarm" -> {
                            // Missing arguments fall back to defaults: -1 for ids, "Paciente" for
                            // the name, 0 for the trigger time and empty text; instructions,
                            // description, frequency type and interval may stay null.
                            val scheduleId = call.argument<Int>("schedule_id") ?: -1
                            val medicationId = call.argument<Int>("medication_id") ?: -1
                            val patientId = call.argument<Int>("patient_id") ?: -1
                            val patientName = call.argument<String>("patient_name") ?: "Paciente"
                            val triggerAt = call.argument<Long>("trigger_at") ?: 0L
                            val medName = call.argument<String>("med_name") ?: ""
                            val dosage = call.argument<String>("dosage") ?: ""
                            val frequencyType = call.argument<String>("frequency_type")
                            val intervalHours = call.argument<Int>("interval_hours")
                            // Flutter receives whatever `scheduleAlarm` returns.
                            result.success(scheduler.scheduleAlarm(scheduleId, medicationId, patientId, patientName,
                                    triggerAt, medName, dosage, call.argument<String>("instructions"),
                                    call.argument<String>("physical_desc"), frequencyType, intervalHours))
                            return
                        }
                        else -> {
                        }
                    }
                }
                // Reached only for a null method name or an unknown one, since every handled case
                // returns early.
                result.notImplemented()
            }
        }
    }
}
