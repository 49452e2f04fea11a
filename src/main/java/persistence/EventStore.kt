/*
 * Keeps events, their metadata and their drop records in a SQLite database opened through
 * SQLiteOpenHelper. queryEvents selects the ids of one backend, priority and extras value, and
 * wraps each id in a StoredEvent with an empty record. markInvalid adds a row to event_drops.
 * formatIds renders ids as a parenthesized list, so ids 4 and 7 give "(4,7)".
 */
package persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import event.EventBuilder
import metrics.DropReason
import transport.EventSpec

class EventStore(context: Context, val queryConfig: QueryConfig = QueryConfig(100)) :
        SQLiteOpenHelper(context, "events.db", null, 1) {

    class QueryConfig(val limit: Int)

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * Priority is stored as the enum ordinal, so reordering EventPriority changes what stored
         * rows mean.
         */
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras BLOB)")
        db.execSQL("CREATE TABLE event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE event_drops (event_id INTEGER NOT NULL, reason TEXT NOT NULL, key TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** The events of the spec's backend, priority and extras, oldest first, at most limit. */
    fun queryEvents(db: SQLiteDatabase, spec: EventSpec, limit: Int): ArrayList<StoredEvent> {
        // quote() gives X'0A1B' for bytes and NULL for null, so extras are matched exactly.
        val extras = spec.extras?.joinToString("", "X'", "'") { "%02X".format(it) } ?: "NULL"
        // Priority is matched by its ordinal as a string; for example, HIGHEST gives "2".
        val args = arrayOf(spec.backendName, spec.priority.ordinal.toString(), extras)
        val events = ArrayList<StoredEvent>()
        db.query("events", arrayOf("_id"), "backend_name = ? AND priority = ? AND quote(extras) = ?", args, null, null, "_id",
                limit.toString()).use {
            while (it.moveToNext()) {
                // Only _id is read, and each record is built empty.
                events.add(StoredEvent(it.getLong(0), spec, EventBuilder().build()))
            }
        }
        return events
    }

    fun markInvalid(id: Long, reason: DropReason, key: String) {
        getDatabase().execSQL("INSERT INTO event_drops (event_id, reason, key) VALUES (?, ?, ?)", arrayOf<Any>(id, reason.name, key))
    }

    companion object {
        fun formatIds(events: Iterable<StoredEvent>) = events.joinToString(",", "(", ")") { it.id.toString() }
    }
}
