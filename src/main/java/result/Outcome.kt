/*
 * Holds either a value or a thrown error; Failure fits every Outcome.
 */
package result

sealed class Outcome<out T> {
    data class Success<out T>(val value: T) : Outcome<T>()

    data class Failure(val error: Throwable) : Outcome<Nothing>()
}
