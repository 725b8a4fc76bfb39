/*
 * Gives code outside dependency injection one shared holder of the Android platform services. An
 * injected PlatformBridge is stored in the companion by initialize, and getInstance returns it
 * from then on. The plain getters return the injected implementations as they are. The
 * Android-specific getters downcast with as? and yield null when the injected implementation is a
 * different type. The isInitialized flag is separate from the companion slot: getInstance works
 * only after initialize, and the flag reads true only after markInitialized.
 */
package com.pridevia.app.bridge

import android.content.Context
import com.pridevia.app.platform.AndroidActionCamera
import com.pridevia.app.platform.AndroidCameraInput
import com.pridevia.app.platform.AndroidPlatformSurface
import com.pridevia.app.platform.AndroidStreaming
import com.pridevia.app.platform.AndroidUsbCamera
import com.pridevia.app.platform.VideoEngine
import com.pridevia.core.domain.repository.TemplateRepository
import com.pridevia.core.platform.PlatformRecording
import com.pridevia.core.platform.PlatformStreaming
import com.pridevia.core.platform.PlatformSurface
import com.pridevia.core.platform.PlatformUsbCamera
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * Service Locator for Platform implementations — Android-specific.
 * Holds concrete Android Platform* implementations.
 */
@Singleton
class PlatformBridge @Inject constructor(
    private val context: Context,
    private val platformSurface: PlatformSurface,
    private val platformUsbCamera: PlatformUsbCamera,
    private val platformStreaming: PlatformStreaming,
    private val platformRecording: PlatformRecording,
    private val videoEngine: VideoEngine,
    private val templateRepository: TemplateRepository,
    val actionCameraInstance: AndroidActionCamera
) {
    companion object {
        /**
         * Volatile so that a bridge stored by initialize on one thread is seen by getInstance on
         * another; there is no lock, so a later initialize simply replaces the earlier bridge.
         */
        @Volatile
        private var instance: PlatformBridge? = null
        
        @JvmStatic
        fun getInstance(): PlatformBridge {
            // Throws instead of returning null, so any call made before initialize, or after
            // reset, fails at once with this message.
            return instance ?: throw IllegalStateException(
                "PlatformBridge not initialized. " +
                "Call PlatformBridge.initialize() first."
            )
        }
        
        @JvmStatic
        fun initialize(bridge: PlatformBridge) {
            instance = bridge
            Timber.d("PlatformBridge initialized via Hilt")
        }
        
        @JvmStatic
        fun reset() {
            // After this, getInstance throws again until initialize is called; isInitialized on
            // the old bridge keeps whatever value it had.
            instance = null
        }
    }
    
    /**
     * Only markInitialized sets this and nothing in the class clears it; it is independent of
     * whether the companion currently holds this bridge.
     */
    var isInitialized = false
        private set
    
    fun markInitialized() {
        isInitialized = true
        Timber.d("PlatformBridge initialized")
    }
    
    /** Downcast to AndroidPlatformSurface for surface-specific operations */
    fun getAndroidPlatformSurface(): AndroidPlatformSurface? =
        platformSurface as? AndroidPlatformSurface

    /** Android streaming implementation, if the platform streaming is one */
    fun getAndroidStreaming(): AndroidStreaming? =
        platformStreaming as? AndroidStreaming

    /** Android camera input of the Android platform surface */
    fun getCameraInput(): AndroidCameraInput? =
        getAndroidPlatformSurface()?.cameraInput

    /** Android USB camera of the Android platform surface */
    fun getUsbCamera(): AndroidUsbCamera? =
        getAndroidPlatformSurface()?.usbCamera

    /** Returns the AndroidActionCamera instance for direct access */
    fun getActionCamera(): AndroidActionCamera = actionCameraInstance

    // Direct access to platform services (Android-specific)
    fun getPlatformRecording(): PlatformRecording = platformRecording
    fun getPlatformStreaming(): PlatformStreaming = platformStreaming
    fun getPlatformSurface(): PlatformSurface = platformSurface
    fun getPlatformUsbCamera(): PlatformUsbCamera = platformUsbCamera
    fun getTemplateRepository(): TemplateRepository = templateRepository
    fun getVideoEngine(): VideoEngine = videoEngine
}
