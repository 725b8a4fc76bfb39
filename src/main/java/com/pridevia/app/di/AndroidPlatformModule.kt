/*
 * Wires the Android implementations of the core platform and repository interfaces into Hilt's
 * application-wide singleton component. Each abstract @Binds method maps one concrete Android
 * class to the interface that injection sites ask for, so the concrete class is constructed by
 * Hilt through its own injectable constructor. The companion object adds the two objects that
 * cannot be expressed as bindings: the Application exposed as a plain Context, and a Gson instance
 * configured for VideoSource.
 */
package com.pridevia.app.di

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pridevia.app.data.repository.AndroidLayerRepository
import com.pridevia.app.data.repository.AndroidRecordingRepository
import com.pridevia.app.data.repository.AndroidStreamingRepository
import com.pridevia.app.data.repository.AndroidTemplateRepository
import com.pridevia.app.platform.AndroidAudio
import com.pridevia.app.platform.AndroidCameraInput
import com.pridevia.app.platform.AndroidMediaPlayer
import com.pridevia.app.platform.AndroidPlatformSurface
import com.pridevia.app.platform.AndroidRecording
import com.pridevia.app.platform.AndroidStreaming
import com.pridevia.app.platform.AndroidUsbCamera
import com.pridevia.core.domain.entity.VideoSource
import com.pridevia.core.domain.repository.LayerRepository
import com.pridevia.core.domain.repository.RecordingRepository
import com.pridevia.core.domain.repository.StreamingRepository
import com.pridevia.core.domain.repository.TemplateRepository
import com.pridevia.core.domain.serialization.VideoSourceTypeAdapter
import com.pridevia.core.platform.PlatformAudio
import com.pridevia.core.platform.PlatformMediaPlayer
import com.pridevia.core.platform.PlatformRecording
import com.pridevia.core.platform.PlatformStreaming
import com.pridevia.core.platform.PlatformSurface
import com.pridevia.core.platform.PlatformUsbCamera
import com.pridevia.core.platform.PlatformVideoInput
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Android 平台实现的 Hilt 模块
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class AndroidPlatformModule {
    
    @Binds
    @Singleton
    abstract fun bindUsbCamera(impl: AndroidUsbCamera): PlatformUsbCamera
    
    @Binds
    @Singleton
    abstract fun bindRecording(impl: AndroidRecording): PlatformRecording
    
    @Binds
    @Singleton
    abstract fun bindStreaming(impl: AndroidStreaming): PlatformStreaming
    
    @Binds
    @Singleton
    abstract fun bindMediaPlayer(impl: AndroidMediaPlayer): PlatformMediaPlayer
    
    @Binds
    @Singleton
    abstract fun bindAudio(impl: AndroidAudio): PlatformAudio
    
    @Binds
    @Singleton
    abstract fun bindPlatformSurface(impl: AndroidPlatformSurface): PlatformSurface
    
    /**
     * The interface here is PlatformVideoInput, so code asking for a video input receives the
     * camera input implementation.
     */
    @Binds
    @Singleton
    abstract fun bindCameraInput(impl: AndroidCameraInput): PlatformVideoInput
    
    /**
     * The repository bindings follow the same pattern, pairing each core repository interface with
     * its Android implementation.
     */
    @Binds
    @Singleton
    abstract fun bindTemplateRepository(impl: AndroidTemplateRepository): TemplateRepository
    
    @Binds
    @Singleton
    abstract fun bindRecordingRepository(impl: AndroidRecordingRepository): RecordingRepository
    
    @Binds
    @Singleton
    abstract fun bindStreamingRepository(impl: AndroidStreamingRepository): StreamingRepository
    
    @Binds
    @Singleton
    abstract fun bindLayerRepository(impl: AndroidLayerRepository): LayerRepository
    
    companion object {
        // 提供 Context（Application Context）
        @Provides
        @Singleton
        fun provideContext(application: Application): Context = application
        
        /**
         * Any class injecting Gson gets this single instance, so reading or writing a VideoSource
         * through it always goes through VideoSourceTypeAdapter instead of Gson's default
         * reflection.
         */
        @Provides
        @Singleton
        fun provideGson(): Gson {
            return GsonBuilder()
                .registerTypeAdapter(VideoSource::class.java, VideoSourceTypeAdapter())
                .create()
        }
    }
}
