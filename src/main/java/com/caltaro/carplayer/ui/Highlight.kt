/*
 * A value holds exactly one of three highlight states.
 */
package com.caltaro.carplayer.ui

enum class Highlight { NONE, ACTIVE, PLAYING }
