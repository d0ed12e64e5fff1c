/*
 * Holds a path given as a list of folder references, plus audio files.
 */
package com.caltaro.carplayer.filesystem

data class LibraryFolder(
    val path: List<FolderRef>,
    val files: List<AudioFile>
)
