/*
 * toBuilder copies a record's metadata into a new builder, and that builder's addMetadata calls
 * leave the record unchanged.
 */
package event

class EventRecord(val metadata: List<Pair<String, String>>) {
    fun toBuilder() = EventBuilder(metadata)
}

class EventBuilder(metadata: List<Pair<String, String>> = emptyList()) {
    private val metadata = ArrayList(metadata)

    fun addMetadata(name: String, value: String): EventBuilder {
        metadata.add(name to value)
        return this
    }

    fun build() = EventRecord(metadata)
}
