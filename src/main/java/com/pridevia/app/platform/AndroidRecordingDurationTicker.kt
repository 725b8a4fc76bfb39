/*
 * Publishes elapsed recording time in whole seconds: after each one-second delay it adds 1000 ms
 * to a local count and writes it to _currentDurationMs, until the scope is cancelled.
 */
package com.pridevia.app.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun AndroidRecording.runDurationTicker(scope: CoroutineScope) {
    var elapsedMs = 0L
    while (scope.isActive) {
        delay(1000L)
        elapsedMs += 1000
        _currentDurationMs.value = elapsedMs
    }
}
