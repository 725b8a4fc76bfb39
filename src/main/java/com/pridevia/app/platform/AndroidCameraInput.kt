/*
 * Drives a CameraX preview into a caller-supplied SurfaceTexture and reports progress through
 * state flows and an optional status callback. A LifecycleOwner must be set before opening,
 * because the binding runs on the main thread against that owner's lifecycle. Opening gets the
 * camera provider on the IO dispatcher, then builds the selector and preview and binds them under
 * a mutex that close() also takes. Flipping the lens, changing resolution, rebinding and restoring
 * all reuse a close-then-open cycle that keeps the frame-size listener. Rebind saves the first
 * LifecycleOwner so that restoreLifecycleOwner can return the camera to it later.
 */
package com.pridevia.app.platform

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.pridevia.core.domain.entity.Resolution
import com.pridevia.core.platform.PlatformVideoInput
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import timber.log.Timber

/**
 * CameraX-based video input: binds a [SurfaceTexture] to a CameraX Preview,
 * supporting front/back camera toggle and resolution change with rebind.
 */
@Singleton
class AndroidCameraInput @Inject constructor(
    private val context: Context,
) : PlatformVideoInput {

    override val kind: String = "camera"

    private val _isStreaming = MutableStateFlow(false)
    override val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()
    /**
     * Called alongside every connectionStatus change; rebind and restoreLifecycleOwner null it for
     * the duration of their reopen, so only the state flow sees those transitions.
     */
    var onConnectionStatusChanged: ((ConnectionStatus) -> Unit)? = null

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Created once per instance and never used by the code shown; surface callbacks run on the
     * main executor instead.
     */
    private var cameraExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Kept across close/open cycles, so a reopen uses whichever lens was last chosen.
     */
    private var currentFacing = CameraSelector.LENS_FACING_BACK
    private var targetSurface: SurfaceTexture? = null
    var currentResolution: Resolution = Resolution.R1080
        private set
    /**
     * Serialises the bind in open() with the unbindAll in close(), so a close cannot interleave
     * with a half-finished bind.
     */
    private val opMutex = Mutex()
    /** The original LifecycleOwner saved by [rebind] for [restoreLifecycleOwner]. */
    private var savedLifecycleOwner: LifecycleOwner? = null
    /** Listener for CameraX SurfaceRequest dimension callbacks. */
    private var onFrameSizeChanged: ((width: Int, height: Int) -> Unit)? = null

    val isBackCamera: Boolean get() = currentFacing == CameraSelector.LENS_FACING_BACK

    override suspend fun open(targetSurface: Any, resolution: Resolution) {
        _connectionStatus.value = ConnectionStatus.CONNECTING
        onConnectionStatusChanged?.invoke(ConnectionStatus.CONNECTING)
        Timber.d("CameraX open: starting, resolution=$resolution, status=CONNECTING")

        currentResolution = resolution
        val surfaceTexture = when (targetSurface) {
            is SurfaceTexture -> targetSurface
            // A plain Surface carries no SurfaceTexture to size, so it is rejected
            is Surface -> throw IllegalArgumentException("Unsupported surface: ${targetSurface::class.java.name}")
            else -> throw IllegalArgumentException("Unsupported surface: ${targetSurface::class.java.name}")
        }
        this.targetSurface = surfaceTexture

        Timber.d("CameraX open: acquiring provider...")
        // ProcessCameraProvider.getInstance returns a future, and get() blocks until it resolves,
        // so it runs on IO rather than the caller's thread and outside the lock.
        val provider = kotlinx.coroutines.withContext(Dispatchers.IO) {
            ProcessCameraProvider.getInstance(context).get()
        }
        Timber.d("CameraX open: provider acquired")
        opMutex.withLock {
            cameraProvider = provider
            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(currentFacing)
                .build()

            // The target is a request, not a guarantee; the size CameraX actually grants arrives
            // later in the surface request.
            val preview = Preview.Builder()
                .setTargetResolution(resolution.toAndroidSize())
                .setTargetFrameRate(android.util.Range(15, 30))
                .build()

            // Bind preview surface
            preview.setSurfaceProvider { request ->
                val size = request.resolution
                // Sizes the texture's buffers to the granted resolution, which may differ from the
                // target, so frames are not scaled to a stale size.
                surfaceTexture.setDefaultBufferSize(size.width, size.height)
                // Reports the granted size, e.g. 1280x720 when R1080 was asked for but not
                // supported.
                onFrameSizeChanged?.invoke(size.width, size.height)
                val surface = Surface(surfaceTexture)
                request.provideSurface(surface, ContextCompat.getMainExecutor(context)) {
                    // Each surface request wraps the texture in a new Surface, and it is released
                    // only once CameraX reports it is done with it.
                    releaseSurface(surface, it)
                }
            }

            // All camera operations must run on the main thread
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                // Suspends once, letting queued main-thread work run and giving a cancelled open a
                // chance to stop before anything is bound.
                yield()
                val owner = lifecycleOwner
                    ?: throw IllegalStateException("LifecycleOwner not set")

                // Binding to the owner makes CameraX start and stop the preview with that
                // lifecycle; the returned Camera is what the focus methods use.
                camera = provider.bindToLifecycle(owner, cameraSelector, preview)
                Timber.d("CameraX open: bound to lifecycle: facing=${if (currentFacing == CameraSelector.LENS_FACING_BACK) "back" else "front"}")
            }

            // Only reached after a successful bind; if open throws earlier, isStreaming stays
            // false.
            _isStreaming.value = true
            _connectionStatus.value = ConnectionStatus.CONNECTED
            onConnectionStatusChanged?.invoke(ConnectionStatus.CONNECTED)
            Timber.d("CameraX open: completed successfully, status=CONNECTED")
        }
    }

    private var openJob: Job? = null

    /** Fire and forget: open camera on the main thread (safe to call from any thread).
     *  Cancels any in-flight open operation first.
     */
    fun openOnMainThread(surfaceTexture: SurfaceTexture, resolution: Resolution) {
        Timber.d("CameraX openOnMainThread: starting, resolution=$resolution")
        // Cancelling the previous job makes its catch block report DISCONNECTED before the new
        // open starts.
        openJob?.cancel() // cancel stale open from previous call
        // A fresh scope per call means the only handle to the work is openJob.
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        val job = scope.launch {
            try {
                open(surfaceTexture, resolution)
                Timber.d("CameraX openOnMainThread: succeeded")
            } catch (e: kotlinx.coroutines.CancellationException) {
                _connectionStatus.value = ConnectionStatus.DISCONNECTED
                onConnectionStatusChanged?.invoke(ConnectionStatus.DISCONNECTED)
                Timber.d("CameraX openOnMainThread: was cancelled, status=DISCONNECTED")
                throw e // must re-throw for coroutine framework
            } catch (e: Exception) {
                _connectionStatus.value = ConnectionStatus.ERROR
                onConnectionStatusChanged?.invoke(ConnectionStatus.ERROR)
                Timber.e(e, "CameraX openOnMainThread: failed, status=ERROR")
            }
        }
        openJob = job
        // Clears openJob only if it still refers to a completed job, so a newer job stored by a
        // later call is not lost when this one finishes.
        job.invokeOnCompletion { if (openJob?.isCompleted == true) openJob = null }
    }

    override suspend fun close() {
        Timber.d("CameraX close: starting, hasProvider=${cameraProvider != null}, hasCamera=${camera != null}, isStreaming=${_isStreaming.value}")
        // Stops a pending fire-and-forget open so it cannot bind after the unbind below.
        openJob?.cancel()
        openJob = null
        opMutex.withLock {
            cameraProvider?.also { provider ->
                Timber.d("CameraX close: calling unbindAll()")
                provider.unbindAll()
                Timber.d("CameraX close: unbindAll() completed")
            }
            camera = null
            // Cleared here, which is why reopen() restores the listener after calling close().
            onFrameSizeChanged = null
            _isStreaming.value = false
            _connectionStatus.value = ConnectionStatus.DISCONNECTED
            onConnectionStatusChanged?.invoke(ConnectionStatus.DISCONNECTED)
            Timber.d("CameraX close: completed, status=DISCONNECTED")
        }
        // Guarantee a minimum gap between camera sessions.
        kotlinx.coroutines.delay(100)
    }

    override suspend fun flipFacing() {
        // The facing toggles even when no surface is known; the next open() then uses the new
        // lens.
        currentFacing = if (currentFacing == CameraSelector.LENS_FACING_BACK)
            CameraSelector.LENS_FACING_FRONT
        else
            CameraSelector.LENS_FACING_BACK

        val surface = targetSurface ?: return
        reopen(surface, currentResolution)
    }

    /** Closes and opens again on [surface], keeping the frame-size listener that close() clears. */
    private suspend fun reopen(surface: SurfaceTexture, resolution: Resolution) {
        // Captured before close() clears it, so listeners survive flips, resolution changes and
        // rebinds.
        val frameListener = onFrameSizeChanged
        close()
        onFrameSizeChanged = frameListener
        open(surface, resolution)
    }

    /**
     * Fire-and-forget flip facing, launched on the Main dispatcher.
     */
    fun flipFacingAsync() {
        // Runs in an untracked scope; failures are only logged and are not cancelled by close().
        CoroutineScope(Dispatchers.Main).launch {
            try { flipFacing() } catch (e: Exception) { Timber.e(e, "flipFacing failed") }
        }
    }

    suspend fun changeResolution(resolution: Resolution) {
        val surface = targetSurface ?: return
        // Nothing is recorded without a target surface, so a change requested before the first
        // open is ignored.
        currentResolution = resolution
        reopen(surface, resolution)
        Timber.d("CameraX resolution changed to ${resolution.width}x${resolution.height}")
    }

    /**
     * Rebind the camera to a new [LifecycleOwner] by closing it and
     * re-opening it on [owner]'s lifecycle. The original owner is saved
     * for [restoreLifecycleOwner].
     */
    suspend fun rebind(owner: LifecycleOwner) {
        val surface = targetSurface ?: return
        // The provider exists only after an open has reached the lock, so rebinding before any
        // open does nothing.
        cameraProvider ?: return
        // Save the current owner for later restore
        if (savedLifecycleOwner == null) {
            // Only the first of several nested rebinds saves an owner, so restore always returns
            // to the owner in place before the first rebind.
            savedLifecycleOwner = lifecycleOwner
        }
        lifecycleOwner = owner
        // Suppress status callbacks during the close/open cycle.
        val savedCallback = onConnectionStatusChanged
        // Listeners see none of the DISCONNECTED/CONNECTING/CONNECTED sequence from the reopen,
        // although connectionStatus still moves through it.
        onConnectionStatusChanged = null
        try {
            reopen(surface, currentResolution)
            Timber.d("CameraX rebound to new LifecycleOwner: ${owner::class.simpleName}")
        } finally {
            // Restored in finally, so a failed reopen does not leave the callback nulled.
            onConnectionStatusChanged = savedCallback
        }
    }

    /**
     * Restore the camera to the original LifecycleOwner (e.g. Activity).
     * Call after the full-screen dialog that received [rebind] is dismissed.
     */
    suspend fun restoreLifecycleOwner() {
        val original = savedLifecycleOwner ?: return
        cameraProvider ?: return
        // Equality check guards against a second restore reopening the camera for nothing.
        if (lifecycleOwner == original) return // already restored

        // Restore the lifecycle owner reference first
        lifecycleOwner = original
        // Cleared so the next rebind saves the current owner afresh.
        savedLifecycleOwner = null

        // Only re-open the camera if it's currently streaming.
        if (!_isStreaming.value) {
            Timber.d("CameraX lifecycle restored to Activity (owner only, camera was already closed)")
            return
        }

        val surface = targetSurface ?: return
        Timber.d("CameraX restoreLifecycleOwner: re-opening camera on Activity lifecycle")
        val savedCallback = onConnectionStatusChanged
        onConnectionStatusChanged = null
        try {
            reopen(surface, currentResolution)
            Timber.d("CameraX lifecycle restored to original owner: ${lifecycleOwner?.let { it::class.simpleName } ?: "null"}")
        } finally {
            onConnectionStatusChanged = savedCallback
        }
    }

    fun setLifecycleOwner(owner: LifecycleOwner) {
        lifecycleOwner = owner
        Timber.d("CameraX: LifecycleOwner set: ${owner::class.simpleName}")
    }

    fun setOnFrameSizeChangedListener(listener: (width: Int, height: Int) -> Unit) {
        this.onFrameSizeChanged = listener
    }

    /** Enable or disable CameraX continuous auto-focus via [CameraControl.cancelFocusAndMetering]. */
    fun setAutoFocusEnabled(enabled: Boolean) {
        // No bound camera means there is nothing to control, so the call is silently dropped.
        val control = camera?.cameraControl ?: return
        if (enabled) {
            // Cancel any fixed-point metering, returning to CameraX default continuous AF
            control.cancelFocusAndMetering()
        } else {
            // Set a fixed point (center crop area) and disable auto-cancel to lock focus
            val factory = SurfaceOrientedMeteringPointFactory(1f, 1f)
            val point = factory.createPoint(0.5f, 0.5f)
            val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                .disableAutoCancel()
                .build()
            // disableAutoCancel keeps the centre focus point held until cancelFocusAndMetering is
            // called.
            control.startFocusAndMetering(action)
        }
    }

    /** Check if the device camera supports auto-focus.
     *  Returns false if no camera is bound.  */
    fun isAutoFocusAvailable(): Boolean {
        // Probes support with the same centre-point AF action that setAutoFocusEnabled(false)
        // would start.
        val info = camera?.cameraInfo ?: return false
        val factory = SurfaceOrientedMeteringPointFactory(1f, 1f)
        val point = factory.createPoint(0.5f, 0.5f)
        val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).build()
        return info.isFocusMeteringSupported(action)
    }

    companion object {
        @JvmStatic
        fun releaseSurface(surface: Surface, result: androidx.camera.core.SurfaceRequest.Result) = surface.release()

        /**
         * Maps each Resolution to a landscape width-by-height target, e.g. R720 to 1280x720; the
         * when has no else branch, so a new enum value will not compile here until it is mapped.
         */
        private fun Resolution.toAndroidSize(): Size = when (this) {
            Resolution.R480 -> Size(640, 480)
            Resolution.R720 -> Size(1280, 720)
            Resolution.R1080 -> Size(1920, 1080)
            Resolution.R2160 -> Size(3840, 2160)
        }
    }

    /**
     * CONNECTING and CONNECTED are set by open(), DISCONNECTED by close() or a cancelled
     * openOnMainThread, and ERROR only when openOnMainThread catches a failure.
     */
    enum class ConnectionStatus {
        DISCONNECTED, CONNECTING, CONNECTED, ERROR
    }
}
