/*
 * A single-method conversion from any value to any value.
 */
package persistence

interface Mapper {
    fun apply(input: Any?): Any?
}
