/*
 * Identifies a group of stored events by backend, priority and optional extras bytes.
 */
package transport

import priority.EventPriority

class EventSpec(val backendName: String, val priority: EventPriority, val extras: ByteArray?) {
    class Builder {
        private lateinit var backendName: String
        lateinit var priority: EventPriority
        var extras: ByteArray? = null

        fun setBackendName(backendName: String): Builder {
            this.backendName = backendName
            return this
        }

        /**
         * Throws UninitializedPropertyAccessException if backendName or priority was never set.
         */
        fun build() = EventSpec(backendName, priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
