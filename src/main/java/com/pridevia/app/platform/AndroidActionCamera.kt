/*
 * Connects to a Wi-Fi action camera through a vendor session, starts its preview stream and reads
 * or writes camera properties. The camera's address comes from the Wi-Fi gateway in
 * discoverCamera; connect then opens a session and keeps its preview handle. That handle is the
 * precondition for startPreview, and the session is the precondition for the property calls. State
 * is published through three StateFlows backed by mutable flows, and disconnect stops preview
 * before tearing down the session.
 */
package com.pridevia.app.platform

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.wifi.WifiManager
import android.view.Surface
import com.evsalor.pancam.customer.ICatchPancamPreview
import com.evsalor.pancam.customer.ICatchPancamSession
import com.evsalor.pancam.customer.stream.ICatchStreamParam
import com.evsalor.reliant.customer.transport.ICatchINETTransport
import com.pridevia.core.domain.entity.Resolution
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Wi-Fi action camera: connects to the camera's access point through the vendor session,
 * renders its preview stream into a layer's SurfaceTexture and sets camera properties.
 */
@Singleton
class AndroidActionCamera @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * FAILED is set both by a failed connect and when discovery finds no gateway. The reason is
     * put in lastErrorMessage.
     */
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    /**
     * Mutable flows are written internally. Callers observe the read-only views.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    internal val _lastErrorMessage = MutableStateFlow<String?>(null)
    val lastErrorMessage: StateFlow<String?> = _lastErrorMessage.asStateFlow()

    internal val _previewActive = MutableStateFlow(false)
    val previewActive: StateFlow<Boolean> = _previewActive.asStateFlow()

    /**
     * Holds the last address found by discoverCamera, kept separately from connectedIp.
     */
    internal var _discoveredIp: String? = null
    internal var connectedIp: String? = null
    internal var preview: ICatchPancamPreview? = null
    internal var previewSurface: Surface? = null
    internal var isPreviewing = false
    private var session: ICatchPancamSession? = null
    /**
     * SupervisorJob keeps one failed preview launch from cancelling later ones on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The camera is the access point, so it is the Wi-Fi gateway. */
    internal suspend fun discoverCamera(): String? = withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        val gateway = wifi?.dhcpInfo?.gateway ?: 0
        if (gateway == 0) return@withContext null
        val ip = "${gateway and 0xff}.${gateway shr 8 and 0xff}.${gateway shr 16 and 0xff}.${gateway shr 24 and 0xff}"
        _discoveredIp = ip
        ip
    }

    suspend fun connect(ip: String) {
        _connectionState.value = ConnectionState.CONNECTING
        try {
            withContext(Dispatchers.IO) {
                // Any earlier session is destroyed before a new one is created, so at most one
                // stays open.
                session?.destroySession()
                val newSession = ICatchPancamSession.createSession()
                try {
                    newSession.prepareSession(ICatchINETTransport(ip))
                } catch (e: Exception) {
                    // A session that fails to prepare is destroyed, then the error is rethrown so
                    // the outer catch clears state and reports FAILED.
                    runCatching { newSession.destroySession() }
                    throw e
                }
                // Session and preview are stored only after preparation succeeds.
                session = newSession
                preview = newSession.preview
            }
            connectedIp = ip
            _connectionState.value = ConnectionState.CONNECTED
            Timber.d("ActionCamera connected: $ip")
        } catch (e: Exception) {
            Timber.e(e, "ActionCamera connect failed: $ip")
            session = null
            preview = null
            connectedIp = null
            _lastErrorMessage.value = "连接运动相机失败: ${e.message}"
            _connectionState.value = ConnectionState.FAILED
        }
    }

    /** The director panel's Connect (blocking; called from a worker thread): the camera found through the Wi-Fi gateway. */
    fun connectDiscovered() = runBlocking {
        // A connected camera is left as it is: connecting again ends the session its layer previews on.
        if (_connectionState.value == ConnectionState.CONNECTED) return@runBlocking
        // A null result means no gateway, such as Wi-Fi being off or unassociated.
        val ip = discoverCamera()
        if (ip == null) {
            _lastErrorMessage.value = "未发现运动相机，请确保已连接相机WiFi"
            _connectionState.value = ConnectionState.FAILED
        } else connect(ip)
    }

    /**
     * Both codecs request the layer's resolution at 30 fps.
     */
    internal fun tryStartH264(preview: ICatchPancamPreview, resolution: Resolution): Boolean =
        tryStart(preview, ICatchStreamParam(ICatchStreamParam.CODEC_H264, resolution.width, resolution.height, 30))

    internal fun tryStartMJPEG(preview: ICatchPancamPreview, resolution: Resolution): Boolean =
        tryStart(preview, ICatchStreamParam(ICatchStreamParam.CODEC_MJPEG, resolution.width, resolution.height, 30))

    /**
     * Returns the result of start(). A thrown error is logged with its codec and becomes false.
     */
    private fun tryStart(preview: ICatchPancamPreview, param: ICatchStreamParam): Boolean = try {
        preview.start(param)
    } catch (e: Exception) {
        Timber.w(e, "ActionCamera stream ${param.codec} failed")
        false
    }

    /** Called on the GL thread, so the connect and stream start run on a worker. */
    fun startPreview(surfaceTexture: SurfaceTexture, ipAddress: String?, resolution: Resolution) {
        // The work is handed to the IO scope so the GL thread returns immediately.
        scope.launch { startPreviewBody(ipAddress, surfaceTexture, resolution) }
    }

    /**
     * Stops the stream, detaches rendering, then releases the Surface. With no preview or surface
     * the null-safe calls are skipped, so repeated calls only reset the flags.
     */
    fun stopPreview() {
        preview?.stop()
        preview?.disableRender()
        previewSurface?.release()
        previewSurface = null
        isPreviewing = false
        _previewActive.value = false
    }

    suspend fun disconnect() {
        // Preview is torn down before the session it depends on.
        stopPreview()
        withContext(Dispatchers.IO) { session?.destroySession() }
        session = null
        preview = null
        connectedIp = null
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    // ===== Camera settings (blocking; called from worker threads) =====

    fun setExposure(ev: Int): Boolean = setProperty(PROP_EXPOSURE, ev)
    /**
     * Returns 0 when there is no session, the read fails or the value is not an Int.
     */
    fun getExposure(): Int = getProperty(PROP_EXPOSURE) as? Int ?: 0
    fun setWhiteBalance(mode: Int): Boolean = setProperty(PROP_WHITE_BALANCE, mode)
    fun getWhiteBalance(): Int = getProperty(PROP_WHITE_BALANCE) as? Int ?: 0
    /**
     * Clamps to 1..MAX_ZOOM, so 6f is sent as 4f and 0.5f as 1f.
     */
    fun setZoom(ratio: Float): Boolean = setProperty(PROP_ZOOM, ratio.coerceIn(1f, MAX_ZOOM))
    fun getZoom(): Float = getProperty(PROP_ZOOM) as? Float ?: 1f

    fun setWifi(ssid: String, password: String): Boolean =
        setProperty(PROP_WIFI_SSID, ssid) && setProperty(PROP_WIFI_PASSWORD, password)

    private fun setProperty(id: Int, value: Any): Boolean {
        // With no session, the error is recorded and nothing is sent.
        val current = session ?: run {
            _lastErrorMessage.value = "运动相机未连接"
            return false
        }
        return try {
            current.setProperty(id, value)
            true
        } catch (e: Exception) {
            Timber.w(e, "ActionCamera setProperty $id failed")
            _lastErrorMessage.value = e.message
            false
        }
    }

    /**
     * Any failure, or a missing session, reads as null, so the getters fall back to their
     * defaults.
     */
    private fun getProperty(id: Int): Any? = try {
        session?.getProperty(id)
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val PROP_EXPOSURE = 1
        private const val PROP_WHITE_BALANCE = 2
        private const val PROP_ZOOM = 3
        private const val PROP_WIFI_SSID = 4
        private const val PROP_WIFI_PASSWORD = 5
        const val MAX_ZOOM = 4f
    }
}
