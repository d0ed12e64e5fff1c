/*
 * Holds a saved top folder path with optional root and relative parts.
 */
package com.caltaro.carplayer.state

data class SavedTopFolder(
    val path: String,
    val root: String?,
    val relative: String?,
)
