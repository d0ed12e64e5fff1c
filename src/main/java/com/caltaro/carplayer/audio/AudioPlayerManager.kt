package com.caltaro.carplayer.audio

import android.app.Instrumentation
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Thin wrapper around a single [MediaPlayer].
 *
 * Handles audio focus (pause on our own for calls / navigation prompts) and
 * keeps UI callbacks so the screen can react to real playback progress.
 *
 * Note: plain [MediaPlayer] has no gapless / crossfade.
 */
class AudioPlayerManager(context: Context) {

    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    private var player: MediaPlayer? = null
    private var isPrepared = false
    private var playWhenReady = false          // user intent — independent of focus
    private var resumeOnFocusGain = false      // true only after a transient loss

    // UI callbacks (set by the hosting Activity/ViewModel).
    var onStarted: () -> Unit = {}
    var onPausedBySystem: () -> Unit = {}
    var onResumedBySystem: () -> Unit = {}
    var onCompletion: () -> Unit = {}
    var onError: (String) -> Unit = {}

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Permanent loss (another app grabbed exclusive focus): pause, and
                // don't auto-resume — the user must press play again.
                resumeOnFocusGain = false
                if (playWhenReady) {
                    pause()
                    onPausedBySystem()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Transient loss (navigation prompt, a call): pause, and resume
                // automatically once focus returns.
                if (playWhenReady) {
                    // Set only while playing, so a transient loss during a user pause never causes
                    // a later automatic resume.
                    resumeOnFocusGain = true
                    pause()
                    onPausedBySystem()
                }
            }
            // After a permanent loss resumeOnFocusGain is false, so a later gain does nothing
            // here.
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false
                    resume()
                    onResumedBySystem()
                }
            }
        }
    }

    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(audioAttributes)
        .setOnAudioFocusChangeListener(focusListener)
        .build()

    val isPlaying: Boolean
        get() = runCatching { isPrepared && player?.isPlaying == true }.getOrDefault(false)

    val position: Long
        get() = if (isPrepared) {
            // MediaPlayer can throw IllegalStateException in some states, so readers fall back to
            // 0.
            runCatching { player?.currentPosition?.toLong() ?: 0L }.getOrDefault(0L)
        } else 0L

    val duration: Long
        get() = if (isPrepared) {
            // Coerced because MediaPlayer reports -1 when no duration is available, such as a
            // stream.
            runCatching { player?.duration?.toLong()?.coerceAtLeast(0L) ?: 0L }.getOrDefault(0L)
        } else 0L

    fun play(uri: Uri) {
        // Releasing first keeps a single live player; it also clears playWhenReady, which is set
        // again below.
        releasePlayer()
        requestFocus()
        val mp = MediaPlayer().also { player = it }
        isPrepared = false
        playWhenReady = true
        try {
            mp.setAudioAttributes(audioAttributes)
            mp.setDataSource(appContext, uri)
            mp.setOnPreparedListener { prepared ->
                if (prepared !== player) return@setOnPreparedListener
                isPrepared = true
                // A pause() during preparation clears playWhenReady, so the track ends up prepared
                // but not started.
                if (playWhenReady) {
                    prepared.start()
                    onStarted()
                }
            }
            mp.setOnCompletionListener { completed ->
                if (completed === player) onCompletion()
            }
            mp.setOnErrorListener { failed, what, extra ->
                if (failed === player) {
                    releasePlayer()
                    onError("無法播放 (error $what/$extra)")
                }
                // Returning true marks the error handled, so the completion listener is not also
                // called for it.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            releasePlayer()
            onError("無法開啟檔案：${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun pause() {
        playWhenReady = false
        // Before preparation only the intent flag changes; the prepared listener reads it.
        if (isPrepared) runCatching { player?.pause() }
    }

    fun resume() {
        requestFocus()
        playWhenReady = true
        if (isPrepared) runCatching { player?.start() }
    }

    fun stop() {
        releasePlayer()
        // Only stop() gives up focus; pause() keeps it, so transient loss and gain still reach the
        // listener.
        audioManager.abandonAudioFocusRequest(focusRequest)
    }

    fun hasTrack(): Boolean = player != null

    // ----- Volume (system music stream) ------------------------------------

    val volume: Int get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    val maxVolume: Int get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    /** Whether the music stream is currently muted. */
    val isMuted: Boolean get() = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)

    /**
     * Hardware volume / mute keys: prefer real key-event injection, and fall
     * back to the AudioManager stream call if injection is unavailable.
     */
    fun volumeUp() = sendKey(KeyEvent.KEYCODE_VOLUME_UP) {
        adjust(AudioManager.ADJUST_RAISE)
    }

    fun volumeDown() = sendKey(KeyEvent.KEYCODE_VOLUME_DOWN) {
        adjust(AudioManager.ADJUST_LOWER)
    }

    fun toggleMute() = sendKey(KeyEvent.KEYCODE_VOLUME_MUTE) {
        adjust(AudioManager.ADJUST_TOGGLE_MUTE)
    }

    /** Run a key-down/up pair on a background thread; if it fails, do [fallback]. */
    private fun sendKey(keyCode: Int, fallback: () -> Unit) {
        // The single thread runs injections in submission order, so rapid presses keep their
        // order; the fallback also runs on this thread.
        keyExecutor.execute {
            try {
                Instrumentation().sendKeyDownUpSync(keyCode)
            } catch (e: Exception) {
                Log.w(TAG, "key $keyCode injection failed, using AudioManager", e)
                fallback()
            }
        }
    }

    private fun adjust(direction: Int) {
        runCatching {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
        }
    }

    private fun requestFocus() {
        audioManager.requestAudioFocus(focusRequest)
    }

    private fun releasePlayer() {
        // Detach before reset and release so any late callback from the old player fails its
        // identity check.
        val mp = player
        player = null
        isPrepared = false
        playWhenReady = false
        if (mp != null) {
            runCatching { mp.reset() }
            runCatching { mp.release() }
        }
    }

    fun release() {
        stop()
    }

    private companion object {
        private const val TAG = "AudioPlayerManager"

        /**
         * Key events must be injected off the main thread, so a single shared
         * executor runs each injection.
         */
        val keyExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
