package com.pridevia.core.platform

import com.pridevia.core.domain.entity.StreamConfig
import com.pridevia.core.domain.entity.StreamState
import kotlinx.coroutines.flow.StateFlow

/**
 * PlatformStreaming encapsulates the encoded frame transmission pipeline.
 */
interface PlatformStreaming {
    /**
     * Current state of the streaming session.
     */
    val state: StateFlow<StreamState>

    /**
     * Start the streaming pipeline with the given configuration.
     */
    suspend fun startStream(config: StreamConfig): Result<Unit>

    /**
     * Stop the streaming session.
     */
    suspend fun stopStream()

    /**
     * Whether the stream is ready.
     */
    fun isReady(): Boolean

    /**
     * Attempt to reconnect after a connection failure.
     */
    suspend fun reconnect(): Result<Unit>
}
