/*
 * Pairs a stored row's id with its spec and metadata record.
 */
package persistence

import event.EventRecord
import transport.EventSpec

class StoredEvent(val id: Long, val spec: EventSpec, val record: EventRecord)

data class MetadataEntry(val name: String, val value: String)
