package com.pridevia.core.domain.repository

import com.pridevia.core.domain.entity.StreamConfig
import com.pridevia.core.domain.entity.StreamState

import kotlinx.coroutines.flow.StateFlow

/**
 * Controls live streaming.
 */
interface StreamingRepository {
    /** Currently active streams. */
    val activeStreams: StateFlow<Map<String, StreamState>>

    /** Last error for any stream, or null. */
    val lastError: StateFlow<StreamState.Failed?>

    /** Start streaming with the given config. */
    suspend fun startStream(id: String, config: StreamConfig): Result<Unit>

    /** Stop a single stream. */
    suspend fun stopStream(id: String)

    /** Stop all active streams. */
    suspend fun stopAll()

    /** Reconnect a failed stream. */
    suspend fun reconnect(id: String): Result<Unit>
}
