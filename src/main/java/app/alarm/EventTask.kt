package app.alarm

import persistence.EventStore

/** The stores that AlarmTaskHandler.execute deletes from and marks in. */
class EventTask(val store: EventStore, val writer: EventStore)
