/*
 * Wraps Android's MediaPlayer to play a list of URIs as background music. play, next and resume
 * all reach startPlayback, which builds a fresh MediaPlayer for currentIndex, applies the volume
 * and hooks up completion. On completion, SINGLE restarts the same player and other modes call
 * next. Each new track goes through stop first, so only one player is held. The two callbacks
 * report playback state and track starts.
 */
package com.pridevia.app.platform

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import java.util.Collections

/**
 * Android 端 MediaPlayer 封装，处理背景音乐播放。
 *
 * 支持播放列表、循环模式、音量控制。
 * 歌曲播放完成后根据循环模式自动切换。
 */
class BackgroundMusicPlayer(private val context: Context) {

    companion object {
        private const val TAG = "BgmPlayer"
    }

    data class MusicItem(
        val uri: String,
        val name: String,     // 显示名称
    )

    enum class LoopMode {
        SINGLE,   // 单曲循环
        LIST,     // 列表循环
        SHUFFLE,  // 随机播放
    }

    private val playlist = mutableListOf<MusicItem>()
    private var player: MediaPlayer? = null
    var currentIndex: Int = -1
        private set
    var isPlaying: Boolean = false
        private set
    var loopMode: LoopMode = LoopMode.LIST

    /** 当前音量 0-100 */
    var volume: Int = 50
        set(value) {
            // Out-of-range input is clamped, e.g. 150 becomes 100 and then 1.0f. Only a live
            // player is updated; startPlayback applies the stored value to each new player.
            field = value.coerceIn(0, 100)
            val vol = field / 100f
            player?.setVolume(vol, vol)
        }

    /** 播放状态变更回调 */
    var onPlayStateChanged: ((Boolean) -> Unit)? = null

    /** 当前播放歌曲变更回调: (index, item) */
    var onTrackChanged: ((Int, MusicItem) -> Unit)? = null

    /** 当前播放列表（只读） */
    fun getPlaylist(): List<MusicItem> = Collections.unmodifiableList(playlist)

    /** 添加歌曲到播放列表 */
    fun addMusic(uri: String, name: String) {
        playlist.add(MusicItem(uri, name))
        Log.i(TAG, "Added music: $name (total=${playlist.size})")
    }

    /** 移除播放列表中的歌曲 */
    fun removeMusic(index: Int) {
        if (index < 0 || index >= playlist.size) return
        // The playing track's player is released before its entry is removed.
        if (index == currentIndex) stop()
        playlist.removeAt(index)
        // 如果移除的是当前播放之前的歌曲，调整索引
        if (currentIndex > index) currentIndex--
    }

    /** 播放指定索引的歌曲 */
    fun play(index: Int) {
        if (index < 0 || index >= playlist.size) return
        // Releasing the old player first makes listeners see false before the new track reports
        // true.
        stop()
        currentIndex = index
        startPlayback()
    }

    /** 暂停播放 */
    fun pause() {
        player?.pause()
        isPlaying = false
        onPlayStateChanged?.invoke(false)
    }

    /** 恢复播放 */
    fun resume() {
        if (isPlaying) return
        // A paused player continues from its position. Without one, playback is rebuilt from
        // currentIndex, or from 0 if nothing was chosen.
        if (player != null) {
            player?.start()
            isPlaying = true
            onPlayStateChanged?.invoke(true)
        } else if (currentIndex >= 0 || playlist.isNotEmpty()) {
            if (currentIndex < 0) currentIndex = 0
            startPlayback()
        }
    }

    /** 停止播放并释放资源 */
    fun stop() {
        try {
            // Failures are swallowed so release still runs and the state resets even when the
            // player is in a bad state.
            player?.stop()
        } catch (_: Exception) {}
        try {
            player?.release()
        } catch (_: Exception) {}
        player = null
        isPlaying = false
        onPlayStateChanged?.invoke(false)
    }

    /** 播放下一首 */
    fun next() {
        if (playlist.isEmpty()) return
        val next = when (loopMode) {
            // SINGLE advances here too; it repeats only through the completion listener. With size
            // 3, index 2 wraps to 0, and index -1 gives 0.
            LoopMode.SINGLE, LoopMode.LIST -> (currentIndex + 1) % playlist.size
            LoopMode.SHUFFLE -> {
                val rand = (0..playlist.lastIndex).random()
                // This avoids replaying the current track, e.g. size 4, current 3, rand 3 gives 0.
                // A single-item list replays itself.
                if (rand == currentIndex && playlist.size > 1) (rand + 1) % playlist.size
                else rand
            }
        }
        play(next)
    }

    /** 释放所有资源 */
    fun release() {
        stop()
        playlist.clear()
    }

    /** 启动当前索引的播放 */
    private fun startPlayback() {
        if (currentIndex < 0 || currentIndex >= playlist.size) return
        val item = playlist[currentIndex]
        try {
            val mp = MediaPlayer.create(context, Uri.parse(item.uri))
            // On a null player, player stays null and isPlaying stays false.
            if (mp == null) {
                Log.e(TAG, "Failed to create MediaPlayer for ${item.name}")
                return
            }

            // 设置音量
            val vol = volume / 100f
            mp.setVolume(vol, vol)

            // 播放完成后自动下一首
            mp.setOnCompletionListener {
                when (loopMode) {
                    LoopMode.SINGLE -> {
                        // 重新播放
                        it.start()
                        // Announced as the track starting again, so a listener that follows the track
                        // (the stream's music decoder) starts it over too.
                        onTrackChanged?.invoke(currentIndex, item)
                    }
                    else -> next()
                }
            }

            mp.start()
            player = mp
            isPlaying = true

            onTrackChanged?.invoke(currentIndex, item)
            onPlayStateChanged?.invoke(true)
            Log.i(TAG, "Playing: ${item.name}")
        } catch (e: Exception) {
            // Errors are only logged, and no state callbacks fire.
            Log.e(TAG, "Playback error: ${e.message}", e)
        }
    }
}
