/*
 * Wraps one lazily created Media3 ExoPlayer behind PlatformMediaPlayer and exposes playing state,
 * position and duration as StateFlows. setSurface can be called before or after the player exists:
 * it keeps the latest Surface in pendingSurface, and ensurePlayer applies it when the player is
 * built. The prepare overloads switch to the main dispatcher, build the player on first use, load
 * one media item, and start a coroutine that polls position and duration every 250 ms. A
 * Player.Listener registered at creation drives the ended and video-size callbacks and the
 * isPlaying flow. Non-suspending setters and release post their player work to the main looper.
 */
package com.pridevia.app.platform

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import com.pridevia.core.domain.entity.VideoSource
import com.pridevia.core.platform.PlatformMediaPlayer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

@Singleton
class AndroidMediaPlayer @Inject constructor(
    private val context: Context
) : PlatformMediaPlayer {

    /**
     * Created by ensurePlayer and set back to null by release on the main thread. Every use goes
     * through a safe call, so calls made before prepare or after release do nothing.
     */
    private var player: ExoPlayer? = null
    private var pendingSurface: Surface? = null
    /**
     * True only when pendingSurface was built here from a SurfaceTexture. Only such a Surface is
     * released by this class; a Surface passed in by the caller is left to its owner.
     */
    private var ownsPendingSurface = false
    private var scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _progressMs = MutableStateFlow(0L)
    override val progressMs: StateFlow<Long> = _progressMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    override val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private var onPlaybackEnded: (() -> Unit)? = null
    private var onVideoSizeChanged: ((Int, Int) -> Unit)? = null

    private var progressJob: Job? = null
    /**
     * Remembered from setLooping so that play(uri) prepares the next item with the same repeat
     * mode.
     */
    private var looping = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun setSurface(surface: Any?) {
        // Support both android.view.Surface (SurfaceView path) and
        // android.graphics.SurfaceTexture (TextureView path).
        // We retain the Surface reference so it survives ensurePlayer() being called
        // after setSurface().
        // Other types are ignored.
        when (surface) {
            is Surface -> {
                // Release any previously owned SurfaceTexture wrapper Surface
                if (ownsPendingSurface) {
                    pendingSurface?.release()
                }
                pendingSurface = surface
                ownsPendingSurface = false
                // If no player exists yet, the posted call has no effect, but pendingSurface is
                // still applied later by ensurePlayer.
                mainHandler.post { player?.setVideoSurface(surface) }
            }
            is SurfaceTexture -> {
                // This wrapper Surface belongs to this class, so it is released on replacement, on
                // null, or in release.
                val newSurface = Surface(surface)
                // Release any previously owned SurfaceTexture wrapper Surface
                if (ownsPendingSurface) {
                    pendingSurface?.release()
                }
                pendingSurface = newSurface
                ownsPendingSurface = true
                mainHandler.post { player?.setVideoSurface(newSurface) }
            }
            // Null detaches video output and releases the wrapper only if this class created it.
            null -> {
                if (ownsPendingSurface) {
                    pendingSurface?.release()
                }
                pendingSurface = null
                ownsPendingSurface = false
                mainHandler.post { player?.clearVideoSurface() }
            }
        }
    }

    override fun setLooping(loop: Boolean) {
        looping = loop
        mainHandler.post {
            player?.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
    }

    override fun setVolume(left: Float, right: Float) {
        // ExoPlayer has a single volume, so the two channels are averaged; for example, left 0.2
        // and right 0.6 give 0.4.
        val vol = (left + right) / 2f
        mainHandler.post { player?.volume = vol }
    }

    fun setOnPlaybackEndedListener(listener: () -> Unit) {
        this.onPlaybackEnded = listener
    }

    fun setOnVideoSizeChangedListener(listener: (Int, Int) -> Unit) {
        this.onVideoSizeChanged = listener
    }

    override suspend fun prepare(source: VideoSource.Video): Result<Unit> {
        return prepareInternal(source.uri, source.loop)
    }

    override suspend fun prepare(source: VideoSource.NetworkStream): Result<Unit> {
        // Network streams are always prepared without repeat, whatever setLooping last set.
        return prepareInternal(source.url, false)
    }

    private fun ensurePlayer() {
        if (player != null) return

        val dataSourceFactory = DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory()   // HTTP(S) base; rtmp:// is routed by DefaultDataSource itself
        )

        val mediaSourceFactory = DefaultMediaSourceFactory(
            dataSourceFactory,
            DefaultExtractorsFactory()
        )

        val exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // The duration is published as ExoPlayer reports it; the polling loop
                        // keeps refreshing it afterwards.
                        _durationMs.value = exoPlayer.duration
                    }
                    Player.STATE_ENDED -> {
                        _isPlaying.value = false
                        // isPlaying is cleared on end, and the ended listener fires unless the
                        // repeat mode is REPEAT_MODE_ONE.
                        if (exoPlayer.repeatMode != Player.REPEAT_MODE_ONE) {
                            onPlaybackEnded?.invoke()
                        }
                    }
                    else -> {}
                }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Playing counts only when playback is requested and the state is READY, so
                // buffering, idle and ended all read as false.
                _isPlaying.value = playWhenReady && playbackState == Player.STATE_READY
            }

            override fun onPlayerError(error: PlaybackException) {
                Timber.e(error, "Media3 playback error")
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero sizes are filtered out, so the listener only ever receives positive
                // dimensions.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    onVideoSizeChanged?.invoke(videoSize.width, videoSize.height)
                }
            }
        })

        // Apply any surface set before prepare() was called.
        pendingSurface?.let { surface ->
            exoPlayer.setVideoSurface(surface)
        }

        player = exoPlayer
    }

    private suspend fun prepareInternal(url: String, loop: Boolean): Result<Unit> {
        // Building and driving the player on Main keeps it on the same thread that the posted
        // setter calls use.
        return withContext(Dispatchers.Main) {
            try {
                ensurePlayer()
                val mediaItem = MediaItem.fromUri(url)
                player?.apply {
                    setMediaItem(mediaItem)
                    repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
                    prepare()
                }
                // Right after prepare() the duration may not be known yet; the READY handler and
                // the polling loop overwrite it later.
                _durationMs.value = player?.duration ?: 0L
                startProgressTracking()
                Timber.d("Media3 prepared: $url")
                Result.success(Unit)
            } catch (e: Exception) {
                Timber.e(e, "Failed to prepare Media3: $url")
                Result.failure(e)
            }
        }
    }

    override suspend fun start() {
        withContext(Dispatchers.Main) {
            player?.play()
            // The flow is set to true at once, without waiting for the listener to report READY.
            _isPlaying.value = true
            startProgressTracking()
            Timber.d("Media3 started")
        }
    }

    /** Prepares the URI with the looping last set, then starts it. */
    suspend fun play(uri: String) {
        if (prepareInternal(uri, looping).isSuccess) start()
    }

    suspend fun resume() = start()

    suspend fun stopVideoAsync() = stop()

    override suspend fun pause() {
        withContext(Dispatchers.Main) {
            player?.pause()
            _isPlaying.value = false
        }
    }

    override suspend fun stop() {
        withContext(Dispatchers.Main) {
            player?.stop()
            _isPlaying.value = false
        }
        // Polling stops, so progressMs keeps its last value instead of being reset.
        progressJob?.cancel()
    }

    override suspend fun seekTo(positionMs: Long) {
        withContext(Dispatchers.Main) {
            player?.seekTo(positionMs)
        }
    }

    /**
     * Non-suspending, so it can be called from a background thread; the player itself is released
     * in a posted block.
     */
    override fun release() {
        progressJob?.cancel()
        // Post to the main thread — the caller may be on a background thread
        mainHandler.post {
            player?.release()
            player = null
        }
        // Release any SurfaceTexture-owned Surface we created
        if (ownsPendingSurface) pendingSurface?.release()
        pendingSurface = null
        ownsPendingSurface = false
    }

    private fun startProgressTracking() {
        // Cancelling first stops prepare and start from stacking several polling loops.
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                // Skip progress read/update if player not yet created
                val p = player
                // Values are read only while actually playing, so a paused or stopped player
                // leaves the last position in place. With the 250 ms delay, the reported position
                // can lag the real one by up to about a quarter second.
                if (p != null && p.isPlaying) {
                    _progressMs.value = p.currentPosition
                    _durationMs.value = p.duration
                }
                delay(250) // 250ms interval for smooth progress
            }
        }
    }
}
