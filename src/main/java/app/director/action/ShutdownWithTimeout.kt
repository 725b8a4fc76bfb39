/*
 * Limits the shutdown stop sequence to four seconds, logs a warning when it times out, and returns
 * the stop result or Unit.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

import kotlinx.coroutines.withTimeoutOrNull

import timber.log.Timber

/**
 * Runs [stopAllOnShutdown] with a 4 second timeout.
 */
internal suspend fun shutdownWithTimeout(viewModel: DirectorViewModel): Any {
    val completed = withTimeoutOrNull(4_000L) {
        stopAllOnShutdown(viewModel)
    }
    if (completed == null) {
        Timber.w("shutdownForDestroy: timed out waiting for stop pipelines")
    }
    return completed ?: Unit
}
