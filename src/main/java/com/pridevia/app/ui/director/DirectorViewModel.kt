/*
 * Holds the director screen's live state and passes its commands on to the layer, streaming,
 * recording and template repositories and to the video engine. The repository flows are turned
 * into eagerly started StateFlows, so their `.value` is always the latest snapshot, and three of
 * them are copied into LiveData for View-based observers. Touch and gesture input arrives in
 * canvas pixels and is divided by `canvasWidth`/`canvasHeight`, so `initEngine` should run first,
 * or the 1280x720 defaults are used. Most commands launch on `viewModelScope` and return before
 * the work ends. `shutdownForDestroy` is the blocking teardown path; `onCleared` and
 * `releaseEngine` only release the surface and the engine.
 */
package com.pridevia.app.ui.director

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.director.action.shutdownWithTimeout
import app.director.action.startPreRecordBuffer
import com.pridevia.app.platform.AndroidPlatformSurface
import com.pridevia.app.platform.AndroidRecording
import com.pridevia.app.platform.VideoEngine
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerTemplate
import com.pridevia.core.domain.entity.StreamConfig
import com.pridevia.core.domain.entity.StreamState
import com.pridevia.core.domain.repository.LayerRepository
import com.pridevia.core.domain.repository.RecordingRepository
import com.pridevia.core.domain.repository.StreamingRepository
import com.pridevia.core.domain.repository.TemplateRepository
import com.pridevia.core.platform.PlatformRecording
import com.pridevia.core.platform.PlatformSurface
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

@HiltViewModel
class DirectorViewModel @Inject constructor(
    private val layerRepository: LayerRepository,
    val streamingRepository: StreamingRepository,
    val recordingRepository: RecordingRepository,
    val templateRepository: TemplateRepository,
    private val basePlatformSurface: PlatformSurface,
    val videoEngine: VideoEngine,
    val recordingPlatform: PlatformRecording
) : ViewModel() {

    /**
     * `SharingStarted.Eagerly` starts collecting at construction, so `.value` stays current with
     * no subscriber; `selectLayerAt`, `moveLayerBy` and `scaleLayer` depend on that. It reads an
     * empty list until the repository first emits.
     */
    private val _layerState: StateFlow<List<CompositingLayer>> =
        layerRepository.layers
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val layerState: StateFlow<List<CompositingLayer>> = _layerState

    private val _selectedHandle: StateFlow<String?> =
        layerRepository.selectedHandle
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val selectedHandle: StateFlow<String?> = _selectedHandle

    /**
     * Only the stream with id "main" is reflected here; if the map has no such key, the state
     * reads as Idle.
     */
    private val _streamState: StateFlow<StreamState> =
        streamingRepository.activeStreams
            .map { streams -> streams["main"] ?: StreamState.Idle }
            .stateIn(viewModelScope, SharingStarted.Eagerly, StreamState.Idle)
    val streamState: StateFlow<StreamState> = _streamState

    private val _isRecording: StateFlow<Boolean> =
        recordingRepository.isRecording
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val isRecording: StateFlow<Boolean> = _isRecording

    private val _recordingElapsedMs: StateFlow<Long> =
        recordingRepository.elapsedMs
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)
    val recordingElapsedMs: StateFlow<Long> = _recordingElapsedMs

    /**
     * Reduces the failure to its cause's message, so the value is null both when there is no error
     * and when the cause has no message.
     */
    private val _lastStreamError: StateFlow<String?> =
        streamingRepository.lastError.map { it?.cause?.message }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val lastStreamError: StateFlow<String?> = _lastStreamError

    // ── LiveData mirrors of the state flows for non-Compose observers ──────
    private val _layerStateLiveData = MutableLiveData<List<CompositingLayer>>(emptyList())
    val layerStateLiveData: LiveData<List<CompositingLayer>> = _layerStateLiveData

    // The failure itself, as StreamStateObserver reads its cause.
    private val _lastStreamErrorLiveData = MutableLiveData<StreamState.Failed?>(null)
    val lastStreamErrorLiveData: LiveData<StreamState.Failed?> = _lastStreamErrorLiveData

    private val _streamStateLiveData = MutableLiveData<StreamState>(StreamState.Idle)
    val streamStateLiveData: LiveData<StreamState> = _streamStateLiveData

    /**
     * Counts every layer in the current snapshot, visible or not.
     */
    val layerCount: Int get() = layerStateValue.size

    /**
     * Replaced as a whole by `refreshTemplateCache`, so readers on any thread get one complete
     * list; it stays empty until the first listing finishes.
     */
    private val templateCache = AtomicReference<List<LayerTemplate>>(emptyList())

    init {
        // This only launches the listing; the cache is still empty when the constructor returns.
        refreshTemplateCache()

        // Bridge the StateFlows into LiveData so View-based code can observe them.
        viewModelScope.launch {
            // `viewModelScope` runs on the main dispatcher, which is what allows a direct `value`
            // assignment on LiveData here.
            layerState.collect { _layerStateLiveData.value = it }
        }
        viewModelScope.launch {
            // Collects the unmapped repository flow rather than `_lastStreamError`, so the full
            // failure object reaches observers instead of a message string.
            streamingRepository.lastError.collect { _lastStreamErrorLiveData.value = it }
        }
        viewModelScope.launch {
            streamState.collect { _streamStateLiveData.value = it }
        }
    }

    // ── Engine initialization ───────────────────────────────────────────────

    var canvasWidth  = 1280
        private set
    var canvasHeight = 720
        private set

    /**
     * The canvas size is stored before the engine is prepared, so later gestures use the new size
     * even if no video core comes back. The surface is set up only when `getVideoCore()` is
     * non-null and the surface is an `AndroidPlatformSurface`; `init` runs before
     * `setupCompositing`.
     */
    fun initEngine(width: Int = 1280, height: Int = 720, fps: Int = 30) {
        canvasWidth  = width
        canvasHeight = height
        videoEngine.prepare(width, height, fps)
        videoEngine.getVideoCore()?.let { vc ->
            (basePlatformSurface as? AndroidPlatformSurface)?.apply {
                init(vc, width, height)
                setupCompositing()
            }
        }
        Timber.d("DirectorViewModel: engine initialized ${width}x$height")
    }

    // ── Layer commands ──────────────────────────────────────────────────────

    fun addLayer(layer: CompositingLayer): CompositingLayer = layerRepository.addLayer(layer)

    fun clearLayers() = layerRepository.clear()

    fun updateLayer(handle: String, layer: CompositingLayer) {
        layerRepository.updateLayer(handle, layer)
    }

    /**
     * Only the rect and rotation of the passed layer are forwarded; its other fields are ignored.
     */
    fun updateLayerGeometry(handle: String, layer: CompositingLayer) {
        layerRepository.updateLayerGeometry(handle, layer.rect, layer.rotation)
    }
    fun selectLayer(handle: String?)     = layerRepository.select(handle)
    fun moveLayer(from: Int, to: Int)    = layerRepository.moveLayer(from, to)
    fun removeLayer(handle: String)      = layerRepository.removeLayer(handle)
    fun rotateLayer(handle: String)      = layerRepository.rotateLayer(handle)

    /**
     * Select the topmost visible layer whose bounding box, widened by [tolerance],
     * contains the touch point [x, y] (in canvas pixel coordinates).
     *
     * Layers are tested from last to first (highest index = visually on top) so the topmost
     * layer hit by the tap is selected. If no layer is hit, the selection is cleared.
     */
    @JvmOverloads
    fun selectLayerAt(x: Float, y: Float, tolerance: Float = 0.05f) {
        // Tap pixels become canvas fractions to match the layer rects, and `tolerance` is in those
        // same fractions. Example: on 1280x720, a tap at (640, 360) gives (0.5, 0.5). A layer at
        // x=0.4, y=0.3 with w=0.2, h=0.3 accepts x in 0.35..0.65 and y in 0.25..0.65, so it is
        // hit. At R90 the sizes swap, giving x in 0.35..0.75 and y in 0.25..0.55.
        val nx = x / canvasWidth
        val ny = y / canvasHeight
        val hit = _layerState.value
            .asReversed()               // search topmost first
            .firstOrNull { layer ->
                if (!layer.visible) return@firstOrNull false
                // R90/R270 swap the bounding box dimensions
                val (vw, vh) = if (layer.rotation == com.pridevia.core.domain.entity.Rotation.R90 ||
                    layer.rotation == com.pridevia.core.domain.entity.Rotation.R270
                ) layer.rect.height to layer.rect.width
                else layer.rect.width to layer.rect.height
                // All four bounds are inclusive, so a tap exactly on the widened edge counts as a
                // hit.
                nx >= layer.rect.x - tolerance &&
                nx <= layer.rect.x + vw + tolerance &&
                ny >= layer.rect.y - tolerance &&
                ny <= layer.rect.y + vh + tolerance
            }
        selectLayer(hit?.handle)
    }

    /**
     * Shift the selected (or specified) layer by the canvas-pixel deltas [dx], [dy],
     * which are subtracted from its position; the result is clamped to the canvas.
     */
    @JvmOverloads
    fun moveLayerBy(
        handle: String? = null,
        dx: Float = 0f,
        dy: Float = 0f
    ) {
        // An explicit handle wins; otherwise the current selection is used, and with neither the
        // call does nothing.
        val targetHandle = handle ?: _selectedHandle.value ?: return
        val layer = _layerState.value.find { it.handle == targetHandle } ?: return
        // Example: dx=128 on a 1280-wide canvas with x=0.5 gives 0.5 − 0.1 = 0.4. Only the origin
        // is clamped, so the layer's far edge can still pass 1.
        val newX = (layer.rect.x - dx / canvasWidth).coerceIn(0f, 1f)
        val newY = (layer.rect.y - dy / canvasHeight).coerceIn(0f, 1f)
        // Goes through `updateLayerGeometry`, so rotation is kept and only the position changes.
        updateLayerGeometry(targetHandle, layer.copy(rect = layer.rect.copy(x = newX, y = newY)))
    }

    /**
     * Grow the selected (or specified) layer by [scaleFactor] canvas pixels in each dimension;
     * the result is clamped between 0.05 and 1.
     */
    @JvmOverloads
    fun scaleLayer(
        handle: String? = null,
        scaleFactor: Double = 0.0
    ) {
        val targetHandle = handle ?: _selectedHandle.value ?: return
        val layer = _layerState.value.find { it.handle == targetHandle } ?: return
        // The same pixel amount becomes a different fraction on each axis. Example: 128 on
        // 1280x720 adds 0.1 to the width but about 0.178 to the height. A negative value shrinks
        // the layer down to the 0.05 floor.
        val newW = (layer.rect.width  + (scaleFactor / canvasWidth).toFloat()).coerceIn(0.05f, 1f)
        val newH = (layer.rect.height + (scaleFactor / canvasHeight).toFloat()).coerceIn(0.05f, 1f)
        updateLayerGeometry(targetHandle, layer.copy(rect = layer.rect.copy(width = newW, height = newH)))
    }

    // ── Stream commands ─────────────────────────────────────────────────────

    fun startStream(id: String = "main", config: StreamConfig) {
        // Fire-and-forget: the call returns at once, and the launch is cancelled if the ViewModel
        // is cleared first.
        viewModelScope.launch {
            streamingRepository.startStream(id, config)
        }
    }

    fun stopStream(id: String = "main") {
        viewModelScope.launch {
            streamingRepository.stopStream(id)
        }
    }

    fun stopAllStreams() {
        viewModelScope.launch {
            streamingRepository.stopAll()
        }
    }

    // ── Recording commands ───────────────────────────────────────────────────

    fun startRecording(outputDir: String) {
        // Like the stream commands, this returns before recording has started; `isRecording`
        // reports when it has.
        viewModelScope.launch {
            recordingRepository.startRecording(outputDir)
        }
    }

    fun stopRecording() {
        viewModelScope.launch {
            recordingRepository.stopRecording()
        }
    }

    fun pauseRecording() {
        viewModelScope.launch {
            recordingRepository.pauseRecording()
        }
    }

    fun resumeRecording() {
        viewModelScope.launch {
            recordingRepository.resumeRecording()
        }
    }

    /**
     * Reads the cached snapshot, so a save or delete shows up here only after its refresh
     * coroutine has finished.
     */
    val templates: List<LayerTemplate> get() = templateCache.get()

    val templateNames: List<String> get() = templates.map { it.name }

    fun getTemplatesByOrientation(orientation: LayerTemplate.Orientation): List<LayerTemplate> {
        return templateCache.get().filter { it.orientation == orientation }
    }

    fun loadTemplate(name: String) {
        viewModelScope.launch {
            // If loading fails, nothing happens and the current layers stay unchanged.
            val template = templateRepository.load(name).getOrNull() ?: return@launch
            // The existing layers are cleared first, then the template's layers are added in their
            // stored order; the layers returned by `addLayer` are discarded.
            clearLayers()
            template.layers.forEach { addLayer(it) }
        }
    }

    fun deleteTemplate(name: String) {
        viewModelScope.launch {
            templateRepository.delete(name)
            // Runs after `delete` inside the same coroutine, so the new listing is fetched after
            // the deletion call returns.
            refreshTemplateCache()
        }
    }

    fun saveTemplate(name: String, orientation: LayerTemplate.Orientation, layers: List<CompositingLayer>) {
        viewModelScope.launch {
            templateRepository.save(name, LayerTemplate(name, orientation, layers))
            refreshTemplateCache()
        }
    }

    fun saveTemplate(name: String, layers: List<CompositingLayer>) {
        viewModelScope.launch {
            // This overload leaves orientation at the `LayerTemplate` default.
            templateRepository.save(name, LayerTemplate(name, layers = layers))
            refreshTemplateCache()
        }
    }

    fun refreshTemplateCache() {
        viewModelScope.launch {
            // The repository listing replaces the whole cache in one `set`.
            templateCache.set(templateRepository.list())
        }
    }

    // ── Pre-record buffer ──────────────────────────────────────────────────

    fun startPreRecordBuffer() {
        viewModelScope.launch {
            // The pre-record action logs a buffer that fails to start.
            startPreRecordBuffer(this@DirectorViewModel)
        }
    }

    fun triggerPreRecord(onComplete: Consumer<String>) {
        viewModelScope.launch {
            // On failure or a null path the callback is skipped; otherwise it runs on the main
            // dispatcher of `viewModelScope`.
            val path = recordingPlatform.triggerPreRecord().getOrNull() ?: return@launch
            onComplete.accept(path)
        }
    }

    fun stopPreRecordBuffer() {
        viewModelScope.launch {
            recordingPlatform.stopPreRecordBuffer()
        }
    }

    fun isPreRecordBufferReady(): Boolean {
        return recordingPlatform.isPreRecordBufferReady
    }

    fun isPreRecordBuffering(): Boolean {
        return recordingPlatform.isPreRecordBuffering
    }

    /**
     * For any `PlatformRecording` that is not an `AndroidRecording`, this call has no effect.
     */
    fun setPreRecordDuration(durationMs: Long) {
        (recordingPlatform as? AndroidRecording)?.setPreRecordDuration(durationMs)
    }

    fun setRecordingBitrate(bps: Int) {
        videoEngine.setRecordingBitrate(bps)
        Timber.d("DirectorViewModel: recording bitrate set to $bps bps")
    }

    fun setRecordingParams(width: Int, height: Int, fps: Int, bitrate: Int) {
        videoEngine.setRecordingParams(width, height, fps, bitrate)
        Timber.d("DirectorViewModel: recording params set to ${width}x${height} @ ${fps}fps ${bitrate}bps")
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    override fun onCleared() {
        // The surface is released before the engine, the same order `releaseEngine` uses.
        basePlatformSurface.release()
        videoEngine.release()
        Timber.d("DirectorViewModel cleared")
    }

    /**
     * Synchronously stops active work, then releases the engine.
     */
    fun shutdownForDestroy() {
        // This blocks the calling thread until the streams, the recording and the pre-record buffer
        // have stopped (4 s at most), before anything is released.
        runBlocking {
            shutdownWithTimeout(this@DirectorViewModel)
        }
        // Runs only after the blocking shutdown has returned, so nothing is released while streams
        // or recording are still stopping.
        releaseEngine()
    }

    fun releaseEngine() {
        basePlatformSurface.release()
        videoEngine.release()
        Timber.d("DirectorViewModel: engine released")
    }

    /**
     * Has an effect only when the surface is an `AndroidPlatformSurface`; the log line is written
     * either way.
     */
    fun setCameraLifecycleOwner(owner: LifecycleOwner) {
        (basePlatformSurface as? AndroidPlatformSurface)?.setLifecycleOwner(owner)
        Timber.d("DirectorViewModel: Camera LifecycleOwner set")
    }

    fun generateTemplatePreview(layers: List<CompositingLayer>, width: Int = 200, height: Int = 150): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val layerColors = intArrayOf(
            0xFFFF6200.toInt(), 0xFF03DAC6.toInt(), 0xFFBB86FC.toInt(),
            0xFFCF6679.toInt(), 0xFFAEEA00.toInt(),
            0xFFFFEB3B.toInt(), 0xFF448AFF.toInt(), Color.WHITE
        )
        var layerIndex = 0
        for (i in layers.indices) {
            val layer = layers[i]
            if (!layer.visible) continue
            // Rect fractions are scaled to preview pixels. `dstW` and `dstH` hold the right and
            // bottom edges, not sizes. Example: with width=200, x=0.25 and w=0.5, the left edge is
            // 50 and the right edge is 150.
            val dstX = (layer.rect.x * width).toInt()
            val dstY = (layer.rect.y * height).toInt()
            val dstW = ((layer.rect.x + layer.rect.width) * width).toInt()
            val dstH = ((layer.rect.y + layer.rect.height) * height).toInt()
            // The colour comes from the position in the full list, so hidden layers still use up a
            // colour, while the label counts only visible layers. Example: for [hidden, visible],
            // the visible layer gets colour 1 and the label "1".
            val color = layerColors[i % layerColors.size]
            layerIndex++
            val borderPaint = Paint().apply {
                this.color = color
                style = Paint.Style.STROKE
                strokeWidth = 2f
                isAntiAlias = true
            }
            canvas.drawRect(dstX.toFloat(), dstY.toFloat(), dstW.toFloat(), dstH.toFloat(), borderPaint)
            val labelPaint = Paint().apply {
                this.color = color
                style = Paint.Style.FILL
                // The text size is half the box's smaller side, with that side floored at 8 first,
                // so it is never below 4. Example: a 100x50 box gives 25 (integer division).
                textSize = (kotlin.math.min(dstW - dstX, dstH - dstY).let { if (it < 8) 8 else it } / 2).toFloat()
                isAntiAlias = true
            }
            val labelText = layerIndex.toString()
            val cx = (dstX + (dstW - dstX) / 2).toFloat()
            val cy = (dstY + (dstH - dstY) / 2).toFloat()
            // Offsets by half the text size so the label sits near the box centre.
            canvas.drawText(labelText, cx - labelPaint.textSize / 2, cy + labelPaint.textSize / 2, labelPaint)
        }
        return bitmap
    }

    val selectedHandleValue: String? get() = selectedHandle.value

    val layerStateValue: List<CompositingLayer> get() = layerState.value

    /**
     * Throws when the injected surface is a different `PlatformSurface` implementation.
     */
    val platformSurface: AndroidPlatformSurface get() = basePlatformSurface as? AndroidPlatformSurface
        ?: throw IllegalStateException("PlatformSurface is not AndroidPlatformSurface")

    /**
     * A connecting stream already counts as streaming.
     */
    val isStreaming: Boolean
        get() = streamState.value.let { it is StreamState.Connected || it is StreamState.Connecting }

    val streamStateValue: StreamState get() = streamState.value
}
