/*
 * Adapts the single-stream AndroidStreaming engine to the multi-stream StreamingRepository
 * interface by attributing each engine state to whichever ID is currently active. A collector
 * started at construction writes those states into a lock-guarded map. Each change, whether from
 * the collector or from start, stop or stopAll, is followed by publishing a copy of the map
 * through activeStreams. Failed states are also kept in lastError. startStream sets the active ID
 * before calling the engine, so states reported during start land on that ID.
 */
package com.pridevia.app.data.repository

import com.pridevia.app.platform.AndroidStreaming
import com.pridevia.core.domain.entity.StreamConfig
import com.pridevia.core.domain.entity.StreamState
import com.pridevia.core.domain.repository.StreamingRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Streaming repository wrapping [AndroidStreaming].
 *
 * Tracks per-stream state by mapping stream IDs to engine state; only one
 * stream is active at a time.
 *
 * Uses [SupervisorJob] + the default dispatcher for the engine state collector.
 */
@Singleton
class AndroidStreamingRepository @Inject constructor(
    private val androidStreaming: AndroidStreaming,
) : StreamingRepository {

    /** ID of the currently active stream (null when idle). */
    @Volatile
    private var activeId: String? = null

    /**
     * Keyed by stream ID and guarded by synchronizing on the map itself, since the collector and
     * callers may touch it from different threads.
     */
    private val streamStates = mutableMapOf<String, StreamState>()

    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _activeStreams = MutableStateFlow<Map<String, StreamState>>(emptyMap())
    override val activeStreams: StateFlow<Map<String, StreamState>> = _activeStreams.asStateFlow()

    private val _lastError = MutableStateFlow<StreamState.Failed?>(null)
    override val lastError: StateFlow<StreamState.Failed?> = _lastError.asStateFlow()

    init {
        // Observe engine state and propagate to repository flows.
        repoScope.launch {
            // States arriving while no ID is active are dropped rather than stored.
            androidStreaming.state.collect { engineState ->
                val id = activeId ?: return@collect
                synchronized(streamStates) {
                    // Idle and Disconnected remove the entry, so activeStreams lists only streams
                    // that are still live.
                    if (engineState is StreamState.Idle || engineState is StreamState.Disconnected) {
                        streamStates.remove(id)
                    } else {
                        streamStates[id] = engineState
                    }
                    // lastError is not cleared when the entry is later removed, so the failure
                    // stays visible.
                    if (engineState is StreamState.Failed) {
                        _lastError.value = engineState
                    }
                }
                // Published after the lock is released; emitActiveStreams takes the lock again
                // only to copy the map.
                emitActiveStreams()
            }
        }
    }

    override suspend fun startStream(id: String, config: StreamConfig): kotlin.Result<Unit> {
        Timber.d("StreamingRepository: starting stream $id -> ${config.url}")
        // Set before the engine call so that engine states emitted while starting are filed under
        // this ID.
        activeId = id
        val result = androidStreaming.startStream(config)
        synchronized(streamStates) {
            if (result.isFailure) {
                val failed = StreamState.Failed(
                    config,
                    result.exceptionOrNull() ?: RuntimeException("startStream failed"),
                )
                streamStates[id] = failed
                _lastError.value = failed
            } else {
                // The engine may already have reported Connected while starting; that state stays.
                streamStates.getOrPut(id) { StreamState.Connecting(config) }
            }
        }
        emitActiveStreams()
        return result
    }

    override suspend fun stopStream(id: String) {
        Timber.d("StreamingRepository: stopping stream $id")
        // Stopping an ID that is not active leaves the engine running and only drops that ID's
        // entry.
        if (id == activeId) {
            androidStreaming.stopStream()
            activeId = null
        }
        removeState(id)
        emitActiveStreams()
    }

    override suspend fun stopAll() {
        Timber.d("StreamingRepository: stopping all streams")
        androidStreaming.stopStream()
        activeId = null
        synchronized(streamStates) {
            streamStates.clear()
        }
        emitActiveStreams()
    }

    override suspend fun reconnect(id: String): kotlin.Result<Unit> {
        Timber.d("StreamingRepository: reconnecting stream $id")
        if (id != activeId) {
            return kotlin.Result.failure(IllegalStateException("Stream $id is not the active stream"))
        }
        return androidStreaming.reconnect()
    }

    // ── Internal state management ──────────────────────────────────────────

    private fun removeState(id: String) {
        synchronized(streamStates) {
            streamStates.remove(id)
        }
    }

    private fun emitActiveStreams() {
        // A copy is taken under the lock, so collectors never see the map while it is being
        // changed.
        val snapshot = synchronized(streamStates) {
            streamStates.toMap()
        }
        _activeStreams.value = snapshot
    }
}
