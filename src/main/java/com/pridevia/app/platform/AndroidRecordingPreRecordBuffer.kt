/*
 * Rotates the pre-record segment once every preRecordSegmentDurationMs while the scope is active
 * and buffering stays on. It skips a rotation while a trigger is running and only logs a failed
 * rotation, so buffering goes on.
 */
package com.pridevia.app.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

private suspend fun AndroidRecording.preRecordLoop(scope: CoroutineScope) {
    while (scope.isActive && preRecordBuffering) {
        delay(preRecordSegmentDurationMs)
        if (preRecordBuffering && !isTriggeringPreRecord) {
            try {
                rotatePreRecordSegment()
            } catch (e: Exception) {
                Timber.e(e, "Pre-record rotation failed, continuing buffer")
            }
        }
    }
}
