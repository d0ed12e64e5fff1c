/*
 * States the view model sets for playback, shown in the UI.
 */
package com.caltaro.carplayer.state

enum class PlaybackState {
    STOPPED,
    PLAYING,
    PAUSED,
}
