/*
 * Robolectric tests for the event store, reached through AlarmTaskHandler. Given a store and an
 * EventSpec, its apply loads a batch; given an EventTask, its execute deletes the given events or
 * records entries in event_drops. Rows are inserted directly, with priority as its ordinal and
 * every metadata value under name k.
 */
package persistence

import android.content.ContentValues
import app.alarm.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import priority.EventPriority
import priority.EventPriority.*
import transport.EventSpec

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    /**
     * A limit of 3 makes the batch stop at three rows.
     */
    private val store = EventStore(RuntimeEnvironment.getApplication(), EventStore.QueryConfig(3))
    private val db = store.getDatabase()

    private fun insert(priority: EventPriority, backend: String = "b", extras: ByteArray? = null, vararg metadata: String): Long {
        val id = db.insert("events", null, ContentValues().apply { put("backend_name", backend); put("priority", priority.ordinal); put("extras", extras) })
        metadata.forEach { db.execSQL("INSERT INTO event_metadata VALUES (?, 'k', ?)", arrayOf<Any>(id, it)) }
        return id
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(extras: ByteArray? = null) = AlarmTaskHandler(0, store, EventSpec("b", HIGHEST, extras)).apply(db) as List<StoredEvent>

    private fun rows(sql: String) = db.rawQuery(sql, null).use { c -> List(c.count) { c.moveToNext(); List(c.columnCount) { c.getString(it) } } }

    @Test
    fun loadsTheRequestedPriorityFirstThenFillsWithOthersAndMetadata() {
        insert(VERY_LOW)
        val first = insert(HIGHEST, "b", null, "v", "v", "w")
        val second = insert(HIGHEST)
        insert(HIGHEST, "other")
        val fill = insert(DEFAULT)
        val withExtras = insert(HIGHEST, extras = byteArrayOf(1, 2))
        val batch = load()
        // Expected: the two HIGHEST rows of backend b without extras, then the DEFAULT row as the
        // third of three.
        assertEquals(listOf(first, second, fill), batch.map { it.id })
        // The value v was inserted twice but is expected once.
        assertEquals(listOf("k" to "v", "k" to "w"), batch[0].record.metadata.sortedBy { it.second })
        assertEquals(listOf<Any>(), batch[1].record.metadata)
        assertEquals(listOf(withExtras), load(byteArrayOf(1, 2)).map { it.id })
    }

    @Test
    fun deletesTheGivenEventsOnly() {
        val kept = List(3) { insert(DEFAULT) }[1]
        // All rows but the middle one are passed, so only the middle one must remain.
        AlarmTaskHandler(0, EventTask(store, store), load().filter { it.id != kept }).execute()
        assertEquals(listOf(listOf("$kept")), rows("SELECT _id FROM events"))
    }

    @Test
    fun marksEveryInvalidEntryWithItsKey() {
        // Each map key becomes the drop key and its value the event id, so a goes with 4 and b
        // with 5.
        AlarmTaskHandler(1, EventTask(store, store), hashMapOf("a" to 4, "b" to 5)).execute()
        assertEquals(listOf(listOf("4", "INVALID_PAYLOD", "a"), listOf("5", "INVALID_PAYLOD", "b")),
                rows("SELECT * FROM event_drops ORDER BY event_id"))
    }
}
