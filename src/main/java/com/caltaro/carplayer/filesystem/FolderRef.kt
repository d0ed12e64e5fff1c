/*
 * Pairs a folder's path with its name, both as plain strings.
 */
package com.caltaro.carplayer.filesystem

data class FolderRef(
    val path: String,
    val name: String
)
