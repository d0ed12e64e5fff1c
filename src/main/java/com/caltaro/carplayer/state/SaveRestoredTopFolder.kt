/*
 * Persists a top folder found at a new location, with its path, storage root and relative path.
 */
package com.caltaro.carplayer.state

import com.caltaro.carplayer.filesystem.FolderRef

/** Persists the restored [top] folder. */
internal class SaveRestoredTopFolder(
    private val viewModel: MusicPlayerViewModel,
    private val top: FolderRef,
) {

    suspend fun save() {
        viewModel.topFolderStore.save(viewModel.savedTopFolderOf(top))
    }
}
