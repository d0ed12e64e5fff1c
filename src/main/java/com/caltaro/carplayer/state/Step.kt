/*
 * Picks the next or previous track through the view model's play order and plays it; null plays
 * nothing.
 */
package com.caltaro.carplayer.state

/** Plays the previous or next track. */
internal class Step(
    private val forward: Boolean,
    private val viewModel: MusicPlayerViewModel,
) {

    suspend fun step() {
        val track = if (forward) viewModel.nextTarget() else viewModel.previousTarget()
        track?.let { viewModel.playTrack(it) }
    }
}
