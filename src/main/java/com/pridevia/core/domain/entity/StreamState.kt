/*
 * Models a stream session's lifecycle as a closed set of states; Connecting, Connected and Failed
 * all carry the StreamConfig, while Idle and Disconnected hold no data.
 */
package com.pridevia.core.domain.entity

/**
 * The lifecycle state of a single streaming session.
 */
sealed class StreamState {
    object Idle : StreamState()
    data class Connecting(val config: StreamConfig) : StreamState()
    /**
     * Counters default to zero, so a new Connected state needs only the config.
     */
    data class Connected(
        val config: StreamConfig,
        val elapsedMs: Long = 0,
        val sentBytes: Long = 0,
        val bitrateBps: Long = 0,
    ) : StreamState()
    data class Failed(val config: StreamConfig, val cause: Throwable) : StreamState()
    object Disconnected : StreamState()
}
