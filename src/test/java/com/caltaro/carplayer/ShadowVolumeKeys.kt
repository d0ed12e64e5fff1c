package com.caltaro.carplayer

import android.app.Instrumentation
import android.media.AudioManager
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The head unit's key policy, which Robolectric lacks: an injected volume key adjusts the music
 * stream, as the system does with a hardware key. With [refuse] set, injection fails as it does
 * where the app may not inject keys.
 */
@Implements(Instrumentation::class)
class ShadowVolumeKeys : ShadowInstrumentation() {

    @Implementation
    fun sendKeyDownUpSync(keyCode: Int) {
        if (refuse) throw SecurityException("key injection refused")
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
        val stream = AudioManager.STREAM_MUSIC
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> audio.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0)
            KeyEvent.KEYCODE_VOLUME_DOWN -> audio.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, 0)
            KeyEvent.KEYCODE_VOLUME_MUTE -> shadowOf(audio).setIsStreamMute(stream, !audio.isStreamMute(stream))
        }
    }

    companion object {
        @Volatile var refuse = false
    }
}
