/*
 * Groups a list of folder references with a list of audio files.
 */
package com.caltaro.carplayer.filesystem

data class DirectoryContent(
    val folders: List<FolderRef>,
    val files: List<AudioFile>
)
