/*
 * Measures microphone level: start opens a mono 16-bit 8 kHz AudioRecord and a reader thread. For
 * each buffer, the thread computes the RMS, converts it to dB, maps -60..0 dB onto 0..1 and passes
 * the result to onLevel. stop clears the shared volatile flag, interrupts and briefly joins the
 * thread, then stops and releases the record. start does nothing while running.
 */
package com.pridevia.app.platform

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 麦克风电平监控器。
 *
 * 使用 Android 标准 [AudioRecord] API 读取 PCM 数据，计算 dB 电平并通过
 * [onLevel] 回调 0.0~1.0 的归一化音量值。
 *
 * 可通过 [setPreferredDevice] 指定麦克风输入设备，运行中调用会直接应用到当前 AudioRecord。
 */
class AudioLevelMonitor {

    /**
     * Called on the reader thread, not on the thread that called start.
     */
    var onLevel: ((Float) -> Unit)? = null

    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Volatile because the reader thread polls it to know when stop was called.
     */
    @Volatile private var running = false

    var debugContext: android.content.Context? = null
    private fun toast(msg: String) {
        android.util.Log.i(TAG, msg)
    }

    private var preferredDevice: AudioDeviceInfo? = null

    /** 设置首选输入设备。传 null 时下次启动使用系统默认输入。若正在运行且 device 非 null，直接应用到当前 AudioRecord。 */
    fun setPreferredDevice(device: AudioDeviceInfo?) {
        preferredDevice = device
        // A null device only affects the next start; it does not reset a record that is already
        // running.
        if (device != null && audioRecord != null) {
            audioRecord?.setPreferredDevice(device)
        }
    }

    fun start() {
        if (running) return
        try {
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // Choosing a device also switches the source to VOICE_COMMUNICATION, which turns on
            // the 50x boost in the reader loop.
            val source = if (preferredDevice != null)
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            else MediaRecorder.AudioSource.MIC
            toast("AudioLevelMonitor: source=$source device=${preferredDevice?.productName}")
            val record = AudioRecord(
                source,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer * 2, BUFFER_SIZE * 2),
            )
            // On failed init, start returns with running still false, so a later start can try
            // again.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                toast("AudioLevelMonitor: AudioRecord init failed (state=${record.state})")
                record.release()
                return
            }
            preferredDevice?.let { device ->
                val set = record.setPreferredDevice(device)
                toast("AudioLevelMonitor: setPreferredDevice=$set")
            }
            audioRecord = record
            running = true

            record.startRecording()

            val t = Thread({
                val buffer = ShortArray(BUFFER_SIZE)
                var logCount = 0
                while (running && !Thread.interrupted()) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        logCount++
                        var sum = 0L
                        for (k in 0 until read) {
                            // The sum of squares is kept in a Long: 1024 samples at most 32768²
                            // each gives about 1.1e12, which fits.
                            sum += buffer[k].toLong() * buffer[k]
                        }
                        val rms = sqrt(sum.toDouble() / read)
                        // 指定输入设备（VOICE_COMMUNICATION）时放大 50 倍
                        val boostedRms = if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) rms * 50.0 else rms
                        // The 0.0001 floor keeps log10 away from zero. Example: RMS 3277 gives
                        // 0.1, then -20 dB, then (−20+60)/60 ≈ 0.67. The floor itself gives -80
                        // dB, which clamps to 0.
                        val normalized = (boostedRms / 32768.0).coerceIn(0.0001, 1.0)
                        val db = 20 * log10(normalized)
                        val value = ((db - MIN_DB) / (-MIN_DB)).toFloat().coerceIn(0f, 1f)
                        onLevel?.invoke(value)
                        if (logCount == 1) {
                            toast("AudioLevelMonitor: first read OK ($read samples, rms=$rms)")
                        }
                    } else if (logCount == 0 && read < 0) {
                        toast("AudioLevelMonitor: read error=$read")
                        logCount = -1
                    }
                }
            }, "AudioLevelMonitor")
            t.start()
            thread = t
            Log.i(TAG, "Started")
        } catch (e: Exception) {
            Log.e(TAG, "Start failed: ${e.message}")
        }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        // The join waits at most 100 ms, then stop and release go ahead, and their exceptions are
        // swallowed.
        try { thread?.join(100) } catch (_: InterruptedException) {}
        thread = null

        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        // With the record cleared, setPreferredDevice only stores the device until the next start.
        audioRecord = null
    }

    val isRunning: Boolean get() = running

    companion object {
        private const val TAG = "AudioLevelMonitor"
        private const val SAMPLE_RATE = 8000
        /**
         * At 8000 Hz, 1024 samples gives one level update about every 128 ms.
         */
        private const val BUFFER_SIZE = 1024
        private const val MIN_DB = -60.0
    }
}
