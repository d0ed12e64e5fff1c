/*
 * Holds one immutable snapshot of the player screen: the folder being browsed and its listings,
 * the playing file and folder, playback modes, position, volume and an optional message.
 */
package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.AudioFile
import com.caltaro.carplayer.filesystem.FolderRef

/**
 * The defaults give an empty, stopped player at volume 0 out of 15.
 */
data class MusicPlayerUiState(
    val topFolder: FolderRef? = null,
    val currentDirectory: List<FolderRef> = emptyList(),
    val folderList: List<FolderItem> = emptyList(),
    val folderListDirectory: List<FolderRef> = emptyList(),
    val fileList: List<AudioFile> = emptyList(),
    val isScanning: Boolean = false,

    val selectedFolderId: String? = null,

    val currentPlayingFile: AudioFile? = null,
    val playingFolder: List<FolderRef> = emptyList(),
    val selectedFile: AudioFile? = null,

    val playbackState: PlaybackState = PlaybackState.STOPPED,
    val isMuted: Boolean = false,
    val isShuffleEnabled: Boolean = false,
    val isRepeatEnabled: Boolean = false,

    val currentPosition: Long = 0L,
    val duration: Long = 0L,

    val volume: Int = 0,
    val maxVolume: Int = 15,

    val message: String? = null
) {
    /**
     * Recomputed from currentDirectory through pathOf on every read, so it always matches the
     * current list.
     */
    val currentDirectoryPath: String get() = pathOf(currentDirectory)
    val playingFolderPath: String get() = pathOf(playingFolder)
    /**
     * True only with two or more entries, so a list with one entry or none cannot go up.
     */
    val canGoUp: Boolean get() = currentDirectory.size > 1
}
