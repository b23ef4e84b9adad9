package e3

import timber.log.Timber

fun logError(message: String) {
    Timber.e(message)
}
