/*
 * Its name is the reason text that event_drops stores.
 */
package metrics

/** Why a stored event was dropped. */
enum class DropReason {
    INVALID_PAYLOD
}
