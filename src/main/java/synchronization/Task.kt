/*
 * A unit of work run by execute, which returns any result.
 */
package synchronization

interface Task {
    fun execute(): Any?
}
