/*
 * Publishes a live stream to an RTMP or RTSP URL, choosing the protocol from the URL prefix, and
 * reports progress through a StateFlow of StreamState. startStream stops any active stream, resets
 * the reconnect counters and the coroutine scope, then connectInternal builds a display, prepares
 * video and audio, attaches a fresh AudioMixer and hands the encoder surface to the platform
 * surface. Connection callbacks move the state between Connected, Failed and Disconnected and call
 * tryAutoReconnect, which retries with doubling waits inside the shared streamingScope. For RTMP
 * only, a monitor samples the app's transmitted bytes and steps the video bitrate along a fixed
 * ladder. Mute, Bluetooth mic and audio-level settings are kept in fields so connectInternal can
 * reapply them to each new display.
 */
package com.pridevia.app.platform

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.net.TrafficStats

import com.pedro.encoder.input.audio.AudioMixer
import com.pedro.encoder.input.audio.MicrophoneManager
import com.pedro.encoder.utils.CodecUtil
import com.pedro.rtplibrary.rtmp.RtmpDisplay2
import com.pedro.rtsp.utils.ConnectCheckerRtsp
import com.pridevia.core.domain.entity.StreamConfig
import com.pridevia.core.domain.entity.StreamState
import com.pridevia.core.platform.PlatformStreaming

import app.rtmp.RtmpListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import javax.inject.Inject
import javax.inject.Singleton

import timber.log.Timber

// Android 实时推流实现，使用 RootEncoder（RTMP/RTSP）
// 分辨率、帧率、初始码率来自调用方传入的 StreamConfig
@Singleton
class AndroidStreaming @Inject constructor(
    private val context: Context,
    private val platformSurface: AndroidPlatformSurface
) : PlatformStreaming {

    /**
     * Idle is only the starting value; after a stop or an exhausted reconnect the state returns to
     * Disconnected, not Idle.
     */
    private val _state = MutableStateFlow<StreamState>(StreamState.Idle)
    override val state: StateFlow<StreamState> = _state.asStateFlow()

    /**
     * connectInternal sets only the field matching the URL's protocol; stopStream clears both.
     */
    @Volatile private var rtmpDisplay: RtmpDisplay2? = null
    @Volatile private var rtspDisplay: RtspClientDisplay2? = null
    /**
     * Holds the protocol of the most recent connect attempt, which decides whether startStream
     * launches the bitrate monitor.
     */
    @Volatile private var isRtmp: Boolean = true
    /**
     * Non-null from startStream until stopStream. Callbacks build their states from it and publish
     * nothing when it is null, and adjustBitrate replaces it with a copy carrying the adapted
     * bitrate.
     */
    @Volatile private var currentConfig: com.pridevia.core.domain.entity.StreamConfig? = null
    /**
     * Set by stopStream and cleared only by startStream, so once a stop begins the callbacks, the
     * monitor loop and pending reconnect jobs all bail out.
     */
    @Volatile private var isStopping = false
    /**
     * Counts retries scheduled since the last successful connection; it is also the exponent of
     * the backoff delay.
     */
    @Volatile private var reconnectAttempts = 0
    /**
     * This flag and the mute flag below are remembered so connectInternal can reapply them to each
     * display it creates.
     */
    @Volatile private var bluetoothMicEnabled = false
    @Volatile private var isAudioMutedFlag = false
    /**
     * Kept so a reconnect can hand the same listener to the new display's microphone manager.
     */
    private var audioLevelCallback: MicrophoneManager.OnAudioLevelListener? = null

    // ========== 自适应码率 ==========
    // 码率阶梯：1Mbps, 2Mbps, 4Mbps, 6Mbps, 8Mbps
    private val QUALITY_BITRATES_BPS = intArrayOf(
        1_000_000, 2_000_000, 4_000_000, 6_000_000, 8_000_000
    )
    /**
     * Replaced with a new scope on every startStream, because stopStream cancels this one and
     * coroutines launched in a cancelled scope are cancelled at once.
     */
    private var streamingScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var bitrateMonitorJob: Job? = null
    /**
     * Index into QUALITY_BITRATES_BPS; the monitor lowers it toward 0 and raises it no higher than
     * initialQualityIdx.
     */
    private var currentQualityIdx = 2  // 默认从 4Mbps 档开始
    private var initialQualityIdx = 2  // 开播时的初始质量级别（恢复上限）

    // ========== 背景音乐 ==========
    private var audioMixer: AudioMixer? = null

    /**
     * Receives RTMP connection events from the display and turns them into state changes and
     * reconnect attempts.
     */
    private val rtmpChecker = object : RtmpListener {
        override fun onConnectionSuccessRtmp() {
            // Resetting here means a later drop starts the backoff again at 1 s.
            reconnectAttempts = 0
            currentConfig?.let { _state.value = StreamState.Connected(it) }
        }

        override fun onConnectionFailedRtmp(reason: String) {
            // Failed is published, then tryAutoReconnect replaces it with Connecting after its wait
            // unless attempts are exhausted or a stop is in progress.
            currentConfig?.let { _state.value = StreamState.Failed(it, RuntimeException(reason)) }
            tryAutoReconnect()
        }

        override fun onDisconnectRtmp() {
            // Stopping the display may itself report a disconnect; this guard keeps stopStream
            // from triggering a reconnect.
            if (!isStopping) {
                _state.value = StreamState.Disconnected
                tryAutoReconnect()
            }
        }

        // Auth and bitrate reports are ignored; the monitor measures throughput itself from
        // TrafficStats.
        override fun onAuthErrorRtmp() {}
        override fun onAuthSuccessRtmp() {}
        override fun onNewBitrateRtmp(bitrate: Long) {}
    }

    /**
     * Same handling as the RTMP listener, for displays created from non-RTMP URLs.
     */
    private val rtspChecker = object : ConnectCheckerRtsp {
        override fun onConnectionSuccessRtsp() {
            reconnectAttempts = 0
            currentConfig?.let { _state.value = StreamState.Connected(it) }
        }

        override fun onConnectionFailedRtsp(reason: String) {
            currentConfig?.let { _state.value = StreamState.Failed(it, RuntimeException(reason)) }
            tryAutoReconnect()
        }

        override fun onDisconnectRtsp() {
            if (!isStopping) {
                _state.value = StreamState.Disconnected
                tryAutoReconnect()
            }
        }

        override fun onAuthErrorRtsp() {}
        override fun onAuthSuccessRtsp() {}
        override fun onNewBitrateRtsp(bitrate: Long) {}
    }

    override suspend fun startStream(config: StreamConfig): Result<Unit> = withContext(Dispatchers.IO) {
        // 防止重复启动：如果当前正在推流，先停止
        if (isReady() || currentConfig != null) {
            Timber.w("startStream: previous stream still active, stopping it first")
            // stopStream sets isStopping, so it must be cleared right after or every callback of
            // the new stream would be ignored.
            stopStream()
        }
        isStopping = false
        reconnectAttempts = 0
        // Cancelling here stops a retry from the previous session from reconnecting with its old
        // config.
        reconnectJob?.cancel()
        reconnectJob = null
        // 重置协程作用域（支持重复推流周期）
        streamingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // currentConfig is set just after, but before connectInternal, so any callback during the
        // connect can already read it.
        _state.value = StreamState.Connecting(config)
        currentConfig = config
        val result = connectInternal(config)
        if (result.isSuccess) {
            // 从 config.bitrateKbps 反推目标质量级别
            currentQualityIdx = findQualityIndex(config.bitrateKbps)
            // Fixes the ceiling for upward steps: the monitor never climbs above the quality the
            // stream started with.
            initialQualityIdx = currentQualityIdx
            // adjustBitrate accepts only an RtmpDisplay2, so RTSP streams run without adaptation.
            if (isRtmp) {
                startBitrateMonitor()
            }
            // 推流地址可能包含推流密钥，不写入日志
            Timber.d("Stream started (quality=$currentQualityIdx)")
        }
        // On failure connectInternal has already published Failed, so the caller only has to read
        // the Result.
        result
    }

    override suspend fun stopStream() {
        // Set before anything is torn down so callbacks fired by stopping displays see the stop
        // and skip reconnecting.
        isStopping = true
        // 取消自动重连和码率监控
        reconnectJob?.cancel()
        reconnectJob = null
        bitrateMonitorJob?.cancel()
        bitrateMonitorJob = null
        // Cancels every coroutine in the scope, including a reconnect job that is inside
        // connectInternal.
        streamingScope.cancel()
        withContext(Dispatchers.IO) {
            try {
                rtmpDisplay?.stopStream()
                rtspDisplay?.stopStream()
                // Passing null detaches the encoder surface from the platform surface.
                platformSurface.attachOutputSink(null)
            } catch (e: Exception) {
                Timber.w(e, "Error stopping stream")
            }
            // 清理资源
            audioMixer = null
            // Published even when stopping threw, so observers always end at Disconnected after a
            // stop.
            _state.value = StreamState.Disconnected
            currentConfig = null
            rtmpDisplay = null
            rtspDisplay = null
            Timber.d("Stream stopped")
        }
    }

    override suspend fun reconnect(): Result<Unit> {
        // Read before stopStream, which clears currentConfig.
        val config = currentConfig
            ?: return Result.failure(IllegalStateException("No previous config"))
        stopStream()
        // Half-second pause between tearing down the old display and building the new one.
        delay(500)
        return startStream(config)
    }

    // ========== 码率自适应 ==========

    /**
     * 监控网络吞吐：每 2s 统计实际 TX 字节数，连续 3 次带宽利用率 < 60% 则逐级降码率
     * 连续 5 次 > 90% 则逐级升码率（不超过开播时的初始质量）
     */
    private fun startBitrateMonitor() {
        // Cancelling any previous monitor keeps a single loop sampling, since reconnects call this
        // again.
        bitrateMonitorJob?.cancel()
        bitrateMonitorJob = streamingScope.launch {
            // TrafficStats counts all bytes sent by the app's UID, not only this stream's packets.
            var lastTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid())
            var lastTime = System.currentTimeMillis()
            var lowBwCount = 0   // 带宽不足计数
            var highBwCount = 0  // 带宽充足计数
            val intervalMs = 2000L

            while (isActive && !isStopping) {
                delay(intervalMs)
                // 如果已经断开，停止监控
                if (isStopping) break
                // A missing RTMP display ends the loop for good, so the monitor stops after a stop
                // or a failed reconnect.
                val display = rtmpDisplay ?: break
                // 如果不再推流状态，跳过本次采样
                val stateVal = _state.value
                // While not Connected the baseline is reset each tick, so bytes from a reconnect
                // gap never count as a sample.
                if (stateVal !is StreamState.Connected) {
                    // 重置计数器
                    lastTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid())
                    lastTime = System.currentTimeMillis()
                    lowBwCount = 0
                    highBwCount = 0
                    continue
                }

                val currentTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid())
                val currentTime = System.currentTimeMillis()
                if (currentTxBytes < 0) continue  // TrafficStats 返回 -1 表示不可用

                // Both deltas must be positive; a zero or negative difference only moves the
                // baseline forward.
                val deltaBytes = currentTxBytes - lastTxBytes
                val deltaTimeSec = (currentTime - lastTime) / 1000.0
                if (deltaBytes <= 0 || deltaTimeSec <= 0) {
                    lastTxBytes = currentTxBytes
                    lastTime = currentTime
                    continue
                }

                // 实际上行带宽（bps）
                val actualBps = (deltaBytes * 8 / deltaTimeSec).toLong()
                // Without a config there is no target to compare against, so the sample only
                // advances the baseline.
                val config = currentConfig
                if (config == null) {
                    lastTxBytes = currentTxBytes
                    lastTime = currentTime
                    continue
                }
                // For example, 4000 kbps gives 4,000,000 bps; after an adjustBitrate the config
                // holds the new level, so the target follows it.
                val targetBps = config.bitrateKbps * 1000

                // With a 4,000,000 bps target, a sample of 2,000,000 bps is below 2,400,000 and
                // counts as low; 3,800,000 is above 3,600,000 and counts as high.
                if (actualBps < targetBps * 0.6) {
                    // 带宽不足，降码率
                    lowBwCount++
                    highBwCount = 0
                    // Three low samples in a row at index 2 step down to index 1, so the target
                    // becomes 2,000,000 bps on the next tick.
                    if (lowBwCount >= 3 && currentQualityIdx > 0) {
                        currentQualityIdx--
                        adjustBitrate(display, currentQualityIdx)
                        lowBwCount = 0
                    }
                } else if (actualBps > targetBps * 0.9 && currentQualityIdx < initialQualityIdx) {
                    // 带宽充足，且低于初始质量，尝试升码率
                    highBwCount++
                    lowBwCount = 0
                    // Five consecutive high samples, about 10 s at the 2 s interval, raise one
                    // level, never past initialQualityIdx.
                    if (highBwCount >= 5 && currentQualityIdx < initialQualityIdx) {
                        currentQualityIdx++
                        adjustBitrate(display, currentQualityIdx)
                        highBwCount = 0
                    }
                } else {
                    // A sample between 60% and 90% clears both counters, so the three and five
                    // samples must be consecutive.
                    lowBwCount = 0
                    highBwCount = 0
                }

                // Each processed sample becomes the baseline for the next interval.
                lastTxBytes = currentTxBytes
                lastTime = currentTime
            }
        }
    }

    // ========== 自动重连（断流检测） ==========
    private val maxReconnectAttempts = 4  // 最多重试4次
    /**
     * Non-null while a retry waits or connects; tryAutoReconnect refuses to schedule another while
     * it is active.
     */
    private var reconnectJob: Job? = null

    /**
     * 断流时自动重连：指数退避间隔 1s → 2s → 4s → 8s
     */
    private fun tryAutoReconnect() {
        // A stop in progress, a retry already pending and an exhausted counter each end the call
        // without scheduling.
        if (isStopping) return
        if (reconnectJob?.isActive == true) return
        // Once four retries have been scheduled without a successful connection callback, the
        // stream settles at Disconnected.
        if (reconnectAttempts >= maxReconnectAttempts) {
            Timber.w("Max reconnect attempts ($reconnectAttempts) reached, giving up")
            _state.value = StreamState.Disconnected
            return
        }
        // With attempts at 0 the wait is 1000 ms, and at 3 it is 1000 × 8 = 8000 ms.
        val delayMs = 1000L * (1L shl reconnectAttempts) // 1s, 2s, 4s, 8s
        reconnectAttempts++
        val config = currentConfig ?: return
        Timber.d("Auto-reconnect attempt $reconnectAttempts in ${delayMs}ms")
        // Runs in streamingScope so stopStream's cancel also ends a waiting retry.
        reconnectJob = streamingScope.launch {
            delay(delayMs)
            // The config is read again after the wait because a stop during the delay clears it.
            if (isStopping) return@launch
            val config = currentConfig ?: return@launch
            // Connecting is published after the wait, so observers see the Failed or Disconnected before it.
            _state.value = StreamState.Connecting(config)
            // 多协议兼容：清理两种 displayer（开启时只有一个是 non-null，但 safe cleanup both）
            try {
                rtmpDisplay?.stopStream()
                rtspDisplay?.stopStream()
            } catch (e: Exception) {
                Timber.w(e, "Error cleaning up before reconnect")
            }
            // The old display's callbacks are past, so a failed connect may schedule the next attempt.
            reconnectJob = null
            // On failure connectInternal publishes Failed before the next attempt is scheduled.
            val result = connectInternal(config)
            if (result.isFailure) {
                Timber.w("Reconnect attempt $reconnectAttempts failed: $result")
                // 递归下一次重连
                tryAutoReconnect()
            } else {
                // 恢复质量级别
                currentQualityIdx = findQualityIndex(config.bitrateKbps)
                // Restarts the monitor after a successful reconnect, whatever the protocol.
                startBitrateMonitor()
                Timber.d("Reconnect attempt $reconnectAttempts succeeded")
            }
        }
    }

    /** 从配置的 bitrateKbps 找到不超过该码率的最高质量级别索引，都高于时返回最低级别 */
    private fun findQualityIndex(bitrateKbps: Int): Int {
        // Scanning from the top returns the first level at or below the requested bitrate.
        for (i in QUALITY_BITRATES_BPS.indices.reversed()) {
            // This takes the highest level not above the bitrate. For example, 2000 gives index 1,
            // and 3000 also gives 1.
            if (QUALITY_BITRATES_BPS[i] / 1000 <= bitrateKbps) return i
        }
        // Requests below the lowest step, such as 500 kbps, still get index 0, which is 1 Mbps.
        return 0  // 最低 1Mbps 档
    }

    /** 动态调整视频码率 */
    private fun adjustBitrate(display: RtmpDisplay2, qualityIdx: Int) {
        // Callers keep qualityIdx between 0 and initialQualityIdx, within the five ladder entries.
        val targetBps = QUALITY_BITRATES_BPS[qualityIdx]
        try {
            display.setVideoBitrateOnFly(targetBps)
        } catch (e: Exception) {
            Timber.w(e, "setVideoBitrateOnFly failed for quality $qualityIdx")
            // When the encoder rejects the change, the config and state keep the previous bitrate.
            return
        }
        // Storing the new bitrate in the config moves the monitor's target to the level just
        // applied.
        currentConfig = currentConfig?.copy(bitrateKbps = targetBps / 1000)
        Timber.d("Bitrate adapted to quality $qualityIdx: ${targetBps}bps")
        // 更新状态以通知 UI 层当前实际码率
        currentConfig?.let { _state.value = StreamState.Connected(it) }
    }

    // ========== 内部方法 ==========

    /** 实际执行推流连接 */
    private suspend fun connectInternal(config: StreamConfig): Result<Unit> =
        withContext(Dispatchers.IO) {
            val isRtmpUrl = config.url.startsWith("rtmp://", ignoreCase = true)
            try {
                isRtmp = isRtmpUrl

                if (isRtmpUrl) {
                    // The display is stored before its blocking start so that stopStream running
                    // meanwhile can reach and stop it.
                    val display = RtmpDisplay2(context, rtmpChecker)
                    rtmpDisplay = display
                    display.prepareVideo(
                        config.width,
                        config.height,
                        config.fps,
                        config.bitrateKbps * 1000,
                        config.rotation,
                        320
                    )
                    // Both encoders are forced to hardware codecs, taking the first compatible one
                    // found.
                    display.setForce(CodecUtil.Force.HARDWARE, CodecUtil.Force.FIRST_COMPATIBLE_FOUND)
                    display.prepareAudio(
                        config.audioBitrateKbps * 1000,
                        config.audioSampleRate,
                        config.audioStereo,
                        false,
                        false
                    )

                    // 创建背景音乐混音器
                    // Made before startStream: Connected can be published before startStream returns,
                    // and the director then applies the audio panel's volumes and music to this mixer.
                    val mixer = AudioMixer(
                        config.audioSampleRate,
                        if (config.audioStereo) AudioFormat.CHANNEL_IN_STEREO
                        else AudioFormat.CHANNEL_IN_MONO
                    )
                    // The mixer sits between the microphone and the encoder, so the mixer-facing
                    // methods below act on this stream's audio.
                    display.microphoneManager.setAudioMixer(mixer)
                    audioMixer = mixer

                    // The returned encoder surface is handed to the platform surface, which
                    // supplies the video frames.
                    val encoderSurface = display.startStream(config.url)
                    platformSurface.attachOutputSink(encoderSurface)
                    // A stop during the blocking start leaves this display unowned, so it is stopped here.
                    if (isStopping) {
                        display.stopStream()
                        platformSurface.attachOutputSink(null)
                        audioMixer = null
                        rtmpDisplay = null
                    }

                } else {
                    val display = RtspClientDisplay2(context, rtspChecker)
                    rtspDisplay = display
                    display.prepareVideo(
                        config.width,
                        config.height,
                        config.fps,
                        config.bitrateKbps * 1000,
                        config.rotation,
                        320
                    )
                    display.setForce(CodecUtil.Force.HARDWARE, CodecUtil.Force.FIRST_COMPATIBLE_FOUND)
                    display.prepareAudio(
                        config.audioBitrateKbps * 1000,
                        config.audioSampleRate,
                        config.audioStereo,
                        false,
                        false
                    )

                    // 创建背景音乐混音器
                    // Made before startStream: Connected can be published before startStream returns,
                    // and the director then applies the audio panel's volumes and music to this mixer.
                    val mixer = AudioMixer(
                        config.audioSampleRate,
                        if (config.audioStereo) AudioFormat.CHANNEL_IN_STEREO
                        else AudioFormat.CHANNEL_IN_MONO
                    )
                    display.micManager.setAudioMixer(mixer)
                    audioMixer = mixer

                    val encoderSurface = display.startStream(config.url)
                    platformSurface.attachOutputSink(encoderSurface)
                    // A stop during the blocking start leaves this display unowned, so it is stopped here.
                    if (isStopping) {
                        display.stopStream()
                        platformSurface.attachOutputSink(null)
                        audioMixer = null
                        rtspDisplay = null
                    }
                }

                // 应用静音状态（防止重连后静音状态丢失）
                if (isAudioMutedFlag) {
                    // A new display starts unmuted, so a mute set before a reconnect would
                    // otherwise be lost.
                    rtmpDisplay?.disableAudio()
                    rtspDisplay?.disableAudio()
                }

                // 重新应用蓝牙麦克风（如果已启用）
                if (bluetoothMicEnabled) {
                    // If no Bluetooth input is found the new display keeps its default input,
                    // though the enabled flag stays set.
                    val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    val btDevice = MicrophoneManager.findBluetoothMic(am)
                    if (btDevice != null) {
                        rtmpDisplay?.microphoneManager?.setPreferredInputDevice(btDevice)
                        rtspDisplay?.micManager?.setPreferredInputDevice(btDevice)
                    }
                }

                // 重新应用音频电平回调（重连后保持）
                audioLevelCallback?.let {
                    rtmpDisplay?.microphoneManager?.setOnAudioLevelListener(it)
                    rtspDisplay?.micManager?.setOnAudioLevelListener(it)
                }

                // Success means the display started; connection callbacks publish Connected
                // separately.
                Result.success(Unit)
            } catch (e: Exception) {
                // 清理失败的 display，防止状态不一致
                try {
                    // Only the display for this URL's protocol is stopped and cleared; the other
                    // field is left untouched.
                    if (isRtmpUrl) rtmpDisplay?.stopStream() else rtspDisplay?.stopStream()
                } catch (cleanupEx: Exception) {
                    Timber.w(cleanupEx, "Error cleaning up failed display")
                }
                if (isRtmpUrl) rtmpDisplay = null else rtspDisplay = null
                // The exception is carried in Failed so observers can show the cause.
                currentConfig?.let { _state.value = StreamState.Failed(it, e) }
                Timber.e(e, "Failed to start stream")
                Result.failure(e)
            }
        }

    // ========== 音频控制 ==========

    /** 开关推流静音 */
    fun setAudioMuted(muted: Boolean) {
        // The flag is stored first so a display created later by a reconnect applies the same
        // mute.
        isAudioMutedFlag = muted
        if (muted) {
            rtmpDisplay?.disableAudio()
            rtspDisplay?.disableAudio()
        } else {
            rtmpDisplay?.enableAudio()
            rtspDisplay?.enableAudio()
        }
        Timber.d("AndroidStreaming: audio ${if (muted) "muted" else "unmuted"}")
    }

    /** 查询推流音频是否已静音 */
    fun isAudioMuted(): Boolean = rtmpDisplay?.isAudioMuted() ?: isAudioMutedFlag

    // ========== 背景音乐控制 ==========

    /**
     * 提供 BGM PCM 数据
     */
    fun feedBgmPcm(pcm: ByteArray) {
        // With no mixer, such as before a stream starts or after a stop, the PCM data is dropped.
        audioMixer?.feedMusicPcm(pcm)
    }

    /**
     * 开关 BGM 混音
     */
    fun setBgmMixingEnabled(enabled: Boolean) {
        audioMixer?.setEnabled(enabled)
        Timber.d("BGM mixing ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * 设置 BGM 音量 0-100
     */
    fun setBgmVolume(volume: Int) {
        // The percentage becomes a fraction, so 50 is applied as 0.5; the same scaling is used for
        // the mic volume below.
        audioMixer?.setMusicVolume(volume / 100f)
    }

    /**
     * 设置麦克风音量 0-100
     */
    fun setMicVolume(volume: Int) {
        // Has no effect until connectInternal has created a mixer.
        audioMixer?.setMicVolume(volume / 100f)
    }

    // ========== 蓝牙麦克风 ==========

    /**
     * 启用/禁用蓝牙 SCO 麦克风
     * @param enabled true 启用蓝牙麦克风，false 恢复系统默认麦克风
     */
    fun setBluetoothMicEnabled(enabled: Boolean) {
        // Stored before the AudioManager lookup so the choice is still reapplied on the next
        // connect even if the lookup fails here.
        bluetoothMicEnabled = enabled
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (enabled) {
            val btDevice = MicrophoneManager.findBluetoothMic(am)
            if (btDevice != null) {
                Timber.i("Bluetooth SCO mic found: ${btDevice.productName}")
                rtmpDisplay?.microphoneManager?.setPreferredInputDevice(btDevice)
                rtspDisplay?.micManager?.setPreferredInputDevice(btDevice)
            } else {
                Timber.w("No Bluetooth SCO input device found")
            }
        } else {
            // 恢复系统默认麦克风
            rtmpDisplay?.microphoneManager?.setPreferredInputDevice(null)
            // Null clears the preferred device on both displays, returning input to the system
            // default.
            rtspDisplay?.micManager?.setPreferredInputDevice(null)
        }
    }

    /**
     * 查询当前是否使用蓝牙麦克风
     */
    fun isBluetoothMicEnabled(): Boolean = bluetoothMicEnabled

    // ========== 音频电平回调 ==========

    /**
     * 设置音频电平回调
     */
    fun setAudioLevelCallback(callback: MicrophoneManager.OnAudioLevelListener?) {
        // Null removes the listener from the current display, and the stored null keeps later
        // reconnects from adding one.
        audioLevelCallback = callback
        rtmpDisplay?.microphoneManager?.setOnAudioLevelListener(callback)
        rtspDisplay?.micManager?.setOnAudioLevelListener(callback)
    }

    /**
     * 查询是否存在 AudioMixer（推流已建立）
     */
    fun hasAudioMixer(): Boolean = audioMixer != null

    /** 查询是否处于推流状态 */
    override fun isReady(): Boolean = rtmpDisplay?.isStreaming() == true
        || rtspDisplay?.isStreaming() == true
}
