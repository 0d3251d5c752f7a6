package si.selneren.popisapt.data

/**
 * Outcome of a request: the data on success, or the exception that says why it failed.
 */
sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
